package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.Layer
import altair.dnn.convert.net.matchers.{HasBatchAxis, IsInputLayer}
import altair.graph.lib.graph._
import altair.graph.lib.matcher.Matcher

case class BatchAxisRemoverReplacer() extends LayerGraphReplacer {
  override val msg: String = "remove batch axis"
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    override val matcher = {
      val hasBatch = new HasBatchAxis()
      val input = new IsInputLayer()
      SingletonGraph[Matcher[Layer]](input) ++
        SingletonGraph[Matcher[Layer]](hasBatch) +>>
        LinearGraph(hasBatch >-- hasBatch)
    }

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // remove batch axis from TensorDesc
      val l = found.subGraph.getNodesWithInputNodes.last
      val tdL: Layer = l.t.removeAxisFromTensorDesc(0)
      // take first layer (which is an input layer)
      val in = found.subGraph.getNodesWithInputNodes.head.t.removeAxisFromTensorDesc(0)
      // create new graph implant
      val newMiddleEdge = found.outEdges.head.copy(layerSource = tdL)
      val newInEdge = found.inEdges.head.copy(layerTarget = in)
      // adapt connection to next layer
      val newMiddleEdges = found.subGraph.edges.map {
        case e: LinearGraphEdge[Layer] =>
          // Edges are matched by id because the rewritten layers are new instances; other edges
          // stay as they are.
          if (e.in.id == in.id) {
            e.copy(in = in)
          } else if (e.out.id == l.id) {
            e.copy(out = tdL)
          } else {
            e
          }
      }
      GraphImplant[Layer](
        Graph(newMiddleEdges),
        Set(newInEdge),
        Set(newMiddleEdge)
      )
    }
  }
}
