package altair.dnn.convert.main

import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers.{Const, Conv2D, Output, Placeholder}
import altair.dnn.common.model.net.{FlnNet, LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.Graph
import helpers.Cfg2d
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSemantic.Semantics
import uni_extensions.common.FeSerializationInfo

class FlnNetValidatorTest {
  private val q8 = QtypeScala.xtype(signed = true, IndexedSeq(1f), -1, 8)

  // Placeholder -> Conv2D (3x3 filters from a Const) -> Output, fused into one Fln per layer.
  private def net(inputBits: Int): FlnNet = {
    val inShape = ShapeScala(Seq(8, 8, 3))
    val in = new Placeholder("in", None, DataFormat.HWC, 0, inShape, FeSerializationInfo.empty, IndexedSeq(),
      IndexedSeq(TensorOutInfo(q8.withBits(inputBits))))
    val filter = Const("filter", Tensor(IndexedSeq.fill(3 * 3 * 3 * 4)(0f), ShapeScala(Seq(3, 3, 3, 4)), q8), TensorOutInfo(q8), None)
    val conv = Conv2D("conv", 1, new Cfg2d(3, 3, 1, 1, 1, 1, 1, 1), DataFormat.HWC, Semantics.of(),
      IndexedSeq(TensorDesc(inShape), filter.outTensorDesc), IndexedSeq(TensorOutInfo(q8)))
    val out = new Output("out", IndexedSeq(TensorDesc(inShape)))
    val edges = List(LayerEdge(in.output, conv.inputs(0)), LayerEdge(filter.output -> conv.inputs(1)), LayerEdge((conv.output, out.input)))
    FlnNet.fromLayerGraph(LayerNet("net", Graph(edges), DataFormat.HWC, "net0", Map()).refresh())
  }

  @Test def eightBitEdgesPass(): Unit = FlnNetValidator(net(8)).validate

  @Test def aSixteenBitEdgeFailsNamingItsSourceFln(): Unit = {
    val e = assertThrows(classOf[IllegalArgumentException], () => FlnNetValidator(net(16)).validate)
    assertTrue(e.getMessage.contains("SingletonFln(in)"), e.getMessage)
    assertFalse(e.getMessage.contains("SingletonFln(conv)"), e.getMessage)
  }
}
