/*
 * Folds each Const that feeds a ConstAdapter into one new Const carrying the adapter's payload,
 * shape and qtype. The inner replacer matches a two-node Const -> ConstAdapter pattern, builds the
 * replacement implant and rewires the outgoing edges. The replace method then applies that
 * replacer repeatedly until no ConstAdapter node is left.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Const, ConstAdapter, Layer}
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.graph.lib.graph.{GraphBuilder, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.TypeMatcher
import uni_extensions.logging.LoggingKt.Logger

case class ConstAdapterReplacer() extends LayerReplacer {

  case class ConstAdapterEdgeReplacer() extends LayerGraphReplacer {
    override val msg: String = "merging (Const -> ConstAdapter) to (Const)"
    override val layerOutEqualityMethod: LayerOutEqualityMethod = QTYPE_DIFFERENT
    override val postRefresh: Boolean = true
    override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
      case class ConstAdapterMatcher(i: Int) extends TypeMatcher[Layer, ConstAdapter]
      // The pattern is a Const node with an edge into a ConstAdapter node.
      override val matcher = GraphBuilder(ConstMatcher(0), ConstAdapterMatcher(1))

      override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
        require(
          found.subGraph.edges().size == 1,
          "ConstReshapeReplacer: searching for a Const -> ConstAdapter edge, instead got:" + found.subGraph.edges().toString()
        )

        // Topological order puts the Const before the ConstAdapter, matching the tuple order.
        val (c, constAdapter) = convert2[Const, ConstAdapter](found.subGraph.topoSort())

        // Only the adapter's first output tensor info is kept, and recurrent values come from the
        // original Const; an adapter with id "a" yields "a_adapted".
        val newConst = Const(
          constAdapter.id() + "_adapted",
          constAdapter.payload(),
          constAdapter.shape(),
          constAdapter.qtype(),
          constAdapter.outTensorInfo.take(1),
          c.recurrentValuesOpt()
        )

        val outEdges = found.outEdges.collect {
          case edge: LayerEdge =>
            // stitch the new adapted const to all out edges of the ConstAdapter (if any)
            if (edge.source.t == constAdapter) new LayerEdge(newConst.output, edge.layerTargetIn())
            // forget about the ConstAdapter as well as the original Const
            // (we have reconstructed a single new Const and that is all we need)
            else new LayerEdge(c.output, edge.layerTargetIn())
        }
        // With an empty in-edge list, the new Const enters the graph as a source node.
        GraphImplant[Layer](SingletonGraph(newConst), List(), outEdges)
      }
    }
  }

  override def replace(net: LayerNet): LayerNet = {
    Logger.debug("Performing const fusion replacement")
    def replaceRec(net: LayerNet): LayerNet = {
      // Each pass rebuilds the net, so the check runs again on the result of the previous
      // replacement.
      if (net.layerGraph().nodesVals().exists(_.isInstanceOf[ConstAdapter])) {
          replaceRec(ConstAdapterEdgeReplacer().replace(net))
      } else net
    }
    replaceRec(net)
  }
}
