package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Layer, LayerIn, Reshape, Squeeze}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Edge, Graph, GraphBuilder, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

/** Drops a reshape followed by a squeeze when the squeeze restores the
  * shape that went into the reshape
  */
case class ReshapeSqueezeFinderReplacer() extends LayerGraphReplacer {
  override val msg: String = "reshape squeeze"

  /** removes all reshape/squeeze layers that cancel each other out
    */
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] = GraphBuilder(
      ReshapeMatcher(0),
      SqueezeMatcher(1),
      layerWithOutput
    )
    override def generateReplacement(
        found: GraphImplant[Layer]
    ): GraphImplant[Layer] = {
      // Topological order yields reshape, then squeeze, then the layer.
      val (reshape, squeeze, layer) =
        convert3[Reshape, Squeeze, Layer](found.subGraph.topoSort)

      // If the squeeze does not restore the reshape's input shape, or the reshape or the squeeze
      // also feeds a layer outside the match, the found implant is returned unchanged, so both
      // layers remain.
      if (reshape.inShapes.head != squeeze.outShape || found.outEdges.exists(_.source.t != layer)) {
        return found
      }

      val usedLayerIn: LayerIn = usedInOfLayer(found.subGraph.edges, layer)

      // Edges that fed the reshape are rewired to the input the following layer took from the
      // squeeze. Other incoming edges stay as they are.
      val inEdges = found.inEdges.map {
        case e: LayerEdge if (e.layerTargetIn.layer == reshape) =>
          LayerEdge(e.layerSourceOut, usedLayerIn)
        case o => o
      }

      GraphImplant(
        subGraph = SingletonGraph(layer),
        inEdges = inEdges,
        outEdges = found.outEdges
      )
    }
  }

  /** @param es  Edges of a graph
    * @param layer  A layer whose LayerIn is used by one of the edges
    * @return  That LayerIn which is used by layer belonging to es
    */
  def usedInOfLayer(es: List[Edge[Layer]], layer: Layer): LayerIn = {
    val lastLayerUsedIns = es collect {
      case e: LayerEdge if (e.layerTargetIn.layer == layer) =>
        e.layerTargetIn
    }
    // Fails unless exactly one subgraph edge targets the layer.
    require(lastLayerUsedIns.size == 1)
    lastLayerUsedIns.head
  }

}
