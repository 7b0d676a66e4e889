/*
 * Removes axis 0 from the tensor descriptions of an input layer and the layer it feeds, when that
 * layer is matched by HasBatchAxis. The matcher is a two-node chain, with the input layer as the
 * source, and generateReplacement rebuilds both layers and rewires each edge to the new layers'
 * ports at the same index.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.Layer
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.convert.net.matchers.{HasBatchAxis, IsInputLayer}
import altair.graph.lib.graph._
import altair.graph.lib.matcher.Matcher

case class BatchAxisRemoverReplacer() extends LayerGraphReplacer {
  override val msg: String = "remove batch axis"
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    override val matcher = {
      val hasBatch = new HasBatchAxis()
      val input = new IsInputLayer()
      SingletonGraph[Matcher[Layer]](input) +>>
        SingletonGraph[Matcher[Layer]](hasBatch)
    }

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // remove batch axis from TensorDesc
      val l = found.subGraph.getNodesWithInputNodes.last
      val tdL: Layer = l.t.removeAxisFromTensorDesc(0)
      // take first layer (which is an input layer)
      val in = found.subGraph.getNodesWithInputNodes.head.t.removeAxisFromTensorDesc(0)
      // create new graph implant
      val newMiddleEdge = found.outEdges.head match { case e: LayerEdge => LayerEdge(tdL.outputs(e.layerSourceOut.index), e.layerTargetIn) }
      // Incoming edges keep their source port but must target tdL's input at the same index,
      // because the old port belongs to the unmodified layer.
      val newInEdges = found.inEdges.collect { case e: LayerEdge => LayerEdge(e.layerSourceOut, tdL.inputs(e.layerTargetIn.index)) }
      // adapt connection to next layer
      val newMiddleEdges = found.subGraph.edges.map {
        case e: LayerEdge =>
          // The code compares layer ids because `in` and `tdL` are new objects. For example, an
          // edge from the input's output 0 to l's input 0 becomes in.outputs(0) to tdL.inputs(0).
          LayerEdge(if (e.source.t.id == in.id) in.outputs(e.layerSourceOut.index) else e.layerSourceOut,
                    if (e.target.t.id == l.t.id) tdL.inputs(e.layerTargetIn.index) else e.layerTargetIn)
      }
      GraphImplant[Layer](
        Graph(newMiddleEdges),
        newInEdges.toSet,
        Set(newMiddleEdge)
      )
    }
  }
}
