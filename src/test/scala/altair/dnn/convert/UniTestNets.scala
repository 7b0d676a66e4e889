package altair.dnn.convert

import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers.{Add, Const, Conv2D, Output, Placeholder, Relu}
import altair.dnn.common.model.net.{FlnNet, LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.Graph
import helpers.Cfg2d
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSemantic.Semantics
import uni_extensions.common.FeSerializationInfo

object UniTestNets {
  private val q8 = QtypeScala.xtype(signed = true, IndexedSeq(0.5f), -1, 8)

  /** in -> conv (Const filter and bias) -> relu; conv and relu joined by add -> out. One Fln per layer. */
  def branchNet(): FlnNet = {
    val s = ShapeScala(Seq(8, 8, 3))
    val in = new Placeholder("in", None, DataFormat.HWC, 0, s, FeSerializationInfo.empty, IndexedSeq(), IndexedSeq(TensorOutInfo(q8)))
    val filter = Const("filter", Tensor(IndexedSeq.tabulate(3 * 3 * 3 * 4)(_ * 0.25f), ShapeScala(Seq(3, 3, 3, 4)), q8), TensorOutInfo(q8), None)
    val bias = Const("bias", Tensor(IndexedSeq(1f, 2f, 3f, 4f), ShapeScala(4), q8), TensorOutInfo(q8), None)
    val conv = Conv2D("conv", 1, new Cfg2d(3, 3, 1, 1, 1, 1, 1, 1), DataFormat.HWC, Semantics.of(),
      IndexedSeq(TensorDesc(s), filter.outTensorDesc, bias.outTensorDesc), IndexedSeq(TensorOutInfo(q8)))
    val relu = new Relu("relu", IndexedSeq(conv.outTensorDesc), IndexedSeq(TensorOutInfo(q8)))
    val add = new Add("add", IndexedSeq(conv.outTensorDesc, relu.outTensorDesc), IndexedSeq(TensorOutInfo(q8)))
    val out = new Output("out", IndexedSeq(add.outTensorDesc))
    val edges = List(LayerEdge(in.output, conv.inputs(0)), LayerEdge(filter.output, conv.inputs(1)), LayerEdge(bias.output, conv.inputs(2)),
      LayerEdge(conv.output, relu.input), LayerEdge(conv.output, add.inputs(0)), LayerEdge(relu.output, add.inputs(1)),
      LayerEdge(add.output, out.input))
    FlnNet.fromLayerGraph(LayerNet("branch", LayerNet.refresh(Graph(edges), propagateQTypes = true), DataFormat.HWC, "branch0", Map()))
  }
}
