package altair.dnn.convert.net.replace

import altair.graph.lib.graph.{Graph, SingletonGraph, GraphImplant, GraphReplacer}
import altair.graph.lib.matcher.Matcher
import altair.dnn.common.model.layers.{BroadcastTo, Layer, Reshape}
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.TensorDesc

case class BroadcastToReshapeReplacer() extends LayerGraphReplacer {
  override val msg = "BroadcastToReshapeReplacer"
  override val postRefresh = true
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    /** matches BroadcastTo layers whose output rank is greater than their input rank
      */
    private val broadcastRankMatcher = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m match {
        // The strict greater-than matters because the replacement BroadcastTo takes a rank-matched
        // input and so never matches again.
        case bt: BroadcastTo if bt.outShape.size > bt.inputShape.size => true
        case _                                                        => false
      }
    }
    val matcher = SingletonGraph(broadcastRankMatcher)

    /** insert reshape before broadcastTo layer to add the rank that broadcastTo adds
      * if broadcastTo doesn't have exactly one inEdge throw error
      * replace inEdges, broadcastTo, and outEdges with new replacedGraph and return new GraphImplant
      */
    def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // Broadcasting has exactly one data input; a require failure throws
      // IllegalArgumentException.
      require(found.inEdges.size == 1, s"$msg Expecting 1 inEdge instead found: ${found.inEdges}")

      val bt: BroadcastTo = convert1[BroadcastTo](found.subGraph.topoSort)

      val inShape = bt.inputShape
      val outShape = bt.outShape
      // inShape left-padded with 1s up to the rank of outShape
      val reshapeShape = inShape.fillLeft(outShape.size - inShape.size, 1)
      // Shapes differ only when broadcasting also grows a dimension. For example, input (3,4) to
      // output (2,3,4) gives reshape (1,3,4) followed by a broadcast. Input (3,4) to output
      // (1,3,4) equals the reshape, so the reshape alone is enough.
      if (reshapeShape != outShape) {
        val reshape = new Reshape(bt.id + "_r", reshapeShape, bt.inTensorDescs, bt.outTensorInfo)
        // create equivalent broadcastTo such that we removed the rank that broadcastTo added by adding the reshape layer
        val newBt = new BroadcastTo(
          bt.id,
          bt.newShape,
          IndexedSeq(new TensorDesc(reshape.outShape, reshape.output.qtype)),
          bt.outTensorInfo,
          Some(bt.breadcrumbs)
        )

        // replace inEdges: pointing to reshape instead of broadcastTo
        val inEdges = found.inEdges.collect { case edge: LayerEdge =>
          LayerEdge(edge.layerSourceOut, reshape.input)
        }
        // replace outEdges: pointing from newBt instead of broadcastTo
        val outEdges = found.outEdges.collect { case edge: LayerEdge =>
          LayerEdge(newBt.output, edge.layerTargetIn)
        }
        // connect reshape to newBt
        val reshapeToBtEdge = LayerEdge(reshape.output, newBt.input)
        val replacedGraph = Graph(List(reshapeToBtEdge))
        new GraphImplant(replacedGraph, inEdges, outEdges)
      } else {
        // we were given a broadcastTo that only adds rank, a reshape is enough
        val reshape = new Reshape(bt.id + "_r", reshapeShape, bt.inTensorDescs, bt.outTensorInfo, Some(bt.breadcrumbs))
        // replace inEdges: pointing to reshape instead of broadcastTo
        val inEdges = found.inEdges.collect { case edge: LayerEdge =>
          LayerEdge(edge.layerSourceOut, reshape.input)
        }
        // replace outEdges: pointing from reshape instead of broadcastTo
        val outEdges = found.outEdges.collect { case edge: LayerEdge =>
          LayerEdge(reshape.output, edge.layerTargetIn)
        }
        val replacedGraph = SingletonGraph(reshape)
        new GraphImplant(replacedGraph, inEdges, outEdges)
      }
    }
  }
}
