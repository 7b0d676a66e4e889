/*
 * Removes Identity layers by matching a two-node pattern, any layer feeding an Identity, and
 * rebuilding that pair. If the producer's output qtype equals the Identity's output qtype, the
 * Identity is dropped and its consumers read the producer's output directly. Otherwise the
 * Identity becomes a Cast with the same inputs, output info and breadcrumbs, fed by the producer.
 * Incoming edges of the match are kept unchanged in both cases.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Cast, Identity, Layer}
import altair.dnn.common.model.net.{LayerEdge, NetworkEdge}
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

case class IdentityRemovalReplacer() extends LayerGraphReplacer {
  override val msg: String = s"remove Identity layers"
  override val recursiveReplacer: Boolean = true
  override val postRefresh: Boolean = true
  override val layerOutEqualityMethod: LayerOutEqualityMethod = SHAPE_SAME

  // TODO inedges and outedges aren't being checked in this
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] = GraphBuilder(new AnyLayer(0), new IdentityMatcher(1))

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val (layer, identity) = convert2[Layer, Identity](found.subGraph.nodes)

      require(
        found.subGraph.edges.size == 1,
        s"expected 1 internal edge instead got: ${found.subGraph.edges.size} ${found.subGraph.edges}"
      )
      // The require above guarantees one internal edge; head still throws if that edge is not a
      // LayerEdge.
      val layerToIdentityOut = found.subGraph.edges.collect { case x: LayerEdge =>
        x
      }.head.layerSourceOut

      if (layerToIdentityOut.qtype == identity.output.qtype) {
        // same type: bypass the identity and connect its consumers to the producing layer
        val outEdges = found.outEdges.collect { case e: LayerEdge =>
          // Only edges leaving the Identity's output are rewired; collect drops out-edges that are
          // not LayerEdges.
          if (identity.output == e.layerSourceOut) new LayerEdge(layerToIdentityOut, e.layerTargetIn)
          else e
        }

        // The replacement holds just the producing layer, so the Identity node disappears.
        val replacedGraph: Graph[Layer] = SingletonGraph(layer)

        new GraphImplant(
          replacedGraph,
          found.inEdges,
          outEdges
        )

      } else {
        // TODO if the dims are different we should use a reshape
        val cast = new Cast(
          identity.id + "_irr",
          identity.inTensorDescs,
          identity.outTensorInfo,
          Some(identity.breadcrumbs)
        )
        // Consumers of the Identity now read from the Cast's output instead.
        val outEdges = found.outEdges.collect { case e: LayerEdge =>
          if (identity.output == e.layerSourceOut) new LayerEdge(cast.output, e.layerTargetIn)
          else e
        }

        // The producer stays in the graph, joined to the Cast by one edge.
        val replacedGraph: Graph[Layer] = Graph(
          List[NetworkEdge[Layer]](
            LayerEdge(layerToIdentityOut -> cast.input)
          )
        )

        new GraphImplant(
          replacedGraph,
          found.inEdges,
          outEdges
        )

      }
    }
  }
}
