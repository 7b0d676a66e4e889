/*
 * Rewrites each MatMulBias with transposed weights, and each Conv2DTranspose whose filter layout
 * is not the default, so that its weight Const reaches it through a ConstAdapter holding a
 * transposed copy of the data. The layer is then marked untransposed or default-layout. The
 * matcher picks a one-node subgraph. generateReplacement rebuilds the edges around it: in-edge
 * index 1 goes to the adapter, the other in-edges go to the same index on the new layer, and the
 * out-edges leave from the new layer's output.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.loader.TensorTransposer
import altair.dnn.common.model.layers.{Const, ConstAdapter, Conv2D, Conv2DTranspose, Layer, MatMulBias}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher
import uni_extensions.common.FeSemantic
import uni_extensions.common.FeSemantic.OUT_CHANNELS

import scala.jdk.CollectionConverters._

case class SemanticsReplacerInternal() extends LayerGraphReplacer {

  override val msg: String = "Semantics replacer"
  override val layerOutEqualityMethod: LayerOutEqualityMethod = DIFFERENT

  // Matches MatMulBias with transposed weights, or Conv2DTranspose whose filter layout differs from the default
  val mmbOrConvMatcher: Matcher[Layer] = new Matcher[Layer] {
    override def matches[B <: Layer](m: B): Boolean = m match {
      case mmb: MatMulBias => mmb.transposeWeights
      case convtr: Conv2DTranspose => convtr.filterLayout != Conv2D.defaultFilterLayout(convtr.dataFormat)
      case _ => false
    }
  }

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(mmbOrConvMatcher)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // The matcher is a singleton graph, so the found subgraph holds exactly one node.
      val targetLayer = found.subGraph.nodes.head
      val ins = found.inEdges.collect { case l: LayerEdge => l }
      val outs = found.outEdges.collect { case l: LayerEdge => l }
      // The weights are expected on input 1; head throws if no in-edge has that index.
      val inEdge = ins.filter(_.layerTargetIn.index == 1).head
      // The cast throws if the weight source is not a Const layer.
      val c: Const = inEdge.layerSourceOut.layer.asInstanceOf[Const]
      val newConstName = targetLayer.t.id + "_sr"
      targetLayer.t match {
        case mmb: MatMulBias =>
          // Transposed weights are (out, in): the ml axis is placed at 0, keeping its ml value, and
          // the transposer moves it with the data.
          val expectedMlAxisQtype = c.qtype.withMl(0, c.qtype.ml)
          val newCTensor = new TensorTransposer(c.payload, c.shape, expectedMlAxisQtype, IndexedSeq(1, 0))
          val filterAdapter = new ConstAdapter(
            newConstName, newCTensor,
            newCTensor.shape, newCTensor.qtype,
            IndexedSeq(inEdge.layerSourceOut.tensorDesc),
            IndexedSeq(c.outTensorInfo.head.copy(qtype = newCTensor.qtype))
          )
          // Clearing the flag stops the layer from transposing the already transposed weights
          // again, and stops the matcher from matching it a second time.
          val newMmb = mmb.withWeightTranspose(false)

          // The replacement holds only the adapter-to-layer edge; the original Const stays
          // upstream as the adapter's input.
          val replacedGraph = Graph(LayerEdge(filterAdapter.output, newMmb.input1) :: Nil)
          val inEdges = ins.map(e => e.layerTargetIn.index match {
            case 1 => LayerEdge(e.layerSourceOut, filterAdapter.input)
            case _ => LayerEdge(e.layerSourceOut, newMmb.inputs(e.layerTargetIn.index))
          })
          val outEdges = outs.map(e => LayerEdge(
            newMmb.output, e.layerTargetIn
          ))
          new GraphImplant(replacedGraph, inEdges, outEdges)

        case convtr: Conv2DTranspose =>

          val expectedSem = Conv2D.defaultFilterLayout(convtr.dataFormat)
          val actualSem = convtr.filterLayout
          // For each expected semantic, this takes its position in the actual layout. If expected
          // is (X,Y,Z,W) and actual is (Z,W,X,Y), the list is (2,3,0,1).
          val transposeList = expectedSem.map((s: FeSemantic) => actualSem.indexOf(s)).asScala.toIndexedSeq

          // The ml axis is indexed in the actual layout, that is, the source axis before the
          // transposer moves it.
          val expectedMlAxisQtype = c.qtype.withMl(actualSem.indexOf(OUT_CHANNELS), c.qtype.ml)
          val newCTensor = new TensorTransposer(
            c.payload,
            c.shape,
            expectedMlAxisQtype,
            transposeList
          )
          val filterAdapter = new ConstAdapter(
            newConstName, newCTensor,
            newCTensor.shape, newCTensor.qtype,
            IndexedSeq(inEdge.layerSourceOut.tensorDesc),
            IndexedSeq(c.outTensorInfo.head.copy(qtype = newCTensor.qtype))
          )
          // The layer now declares the default layout, so the matcher no longer fires on it.
          val newConvTr = convtr.withFilterLayout(expectedSem)

          val replacedGraph = Graph(LayerEdge(filterAdapter.output, newConvTr.filters) :: Nil)
          val inEdges = ins.map(e => e.layerTargetIn.index match {
            case 1 => LayerEdge(e.layerSourceOut, filterAdapter.input)
            case _ => LayerEdge(e.layerSourceOut, newConvTr.inputs(e.layerTargetIn.index))
          })
          val outEdges = outs.map(e => LayerEdge(
            newConvTr.output, e.layerTargetIn
          ))
          new GraphImplant(replacedGraph, inEdges, outEdges)
      }
    }
  }
}
