package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Layer, Reshape}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{
  Graph,
  GraphBuilder,
  GraphImplant,
  GraphReplacer,
  SingletonGraph
}
import altair.graph.lib.matcher.Matcher

case class ReshapeSequenceSquasherReplacer() extends LayerGraphReplacer {
  override val msg: String =
    "in->Reshape->Reshape->out => in->Reshape->out \\ in->out"
  override val recursiveReplacer: Boolean = true
  override val layerOutEqualityMethod: LayerOutEqualityMethod = SHAPE_SAME
  override val preRefresh: Boolean = true

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] =
      GraphBuilder(ReshapeMatcher(0), ReshapeMatcher(1), layerWithOutput)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val (reshape1, reshape2, layer) =
        // The matched chain is linear, so topological order yields the first Reshape, then the
        // second, then the consuming layer.
        convert3[Reshape, Reshape, Layer](found.subGraph.topoSort)
      val inEdges = found.inEdges.collect { case e: LayerEdge => e }
      val outEdges = found.outEdges.collect { case e: LayerEdge => e }

      if (outEdges.exists(_.source.t != layer)) {
        // every outgoing edge has to leave from the last layer, otherwise nothing is replaced
        return found
      }

      val reshapeToLayerEdges = found.subGraph.edges.collect {
        case e: LayerEdge if e.target.t == layer => e
      }
      // Exactly one edge must run from the second Reshape into the layer; zero or several edges
      // throw.
      val reshapeToLayerIn = reshapeToLayerEdges match {
        case e :: Nil => e.layerTargetIn
        case l =>
          throw new RuntimeException(s"expected a single edge, instead got $l")
      }

      // The two reshapes cancel out, so the layer takes the first Reshape's input directly, at the
      // same input slot.
      if (reshape1.inputShape == reshape2.outShape) {
        // First Reshape input_shape == 2nd Reshape output shape ->
        // We remove this sequence altogether
        val newInEdges = inEdges.map { e =>
          // replace an in-edge to the first reshape with an in-edge to the layer
          if (e.target.t == reshape1) LayerEdge((e.layerSourceOut, reshapeToLayerIn))
          else e
        }
        val replacedGraph = SingletonGraph(layer)
        new GraphImplant(replacedGraph, newInEdges, outEdges)
      } else {
        // the 2nd reshape changes the shape ->
        // we remove the 1st reshape and change the 2nd reshape shape to output the correct thing
        val mergedReshape = new Reshape(reshape2.id,
                                        reshape2.newShape,
                                        reshape1.inTensorDescs,
                                        reshape2.outTensorInfo)
        // The merged Reshape keeps the second Reshape's id and target shape but reads the first
        // Reshape's input, so one step replaces both.
        val newInEdges = inEdges.map { e =>
          if (e.target.t == reshape1) LayerEdge((e.layerSourceOut, mergedReshape.input))
          else e
        }
        // The merged output feeds the same layer input index the second Reshape used.
        val replacedGraph = Graph[Layer](
          LayerEdge((mergedReshape.output, layer.inputs(reshapeToLayerIn.index))) :: Nil)
        new GraphImplant(replacedGraph, newInEdges, outEdges)
      }
    }
  }
}
