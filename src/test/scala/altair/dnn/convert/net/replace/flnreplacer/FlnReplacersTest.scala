package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.errors.DnnMessageException
import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{Fln, FlnEdge, FlnNet, LayerEdge, LayerNet, SingletonFln}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import altair.dnn.convert.main.FlnNetValidator
import altair.graph.lib.graph.Graph
import dsp.DspLayerAdvisor.{Aligned, Interleaved, Planar}
import helpers.Cfg2d
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSemantic.Semantics
import uni_extensions.common.QtypeSignedness.{QtypeSigned, QtypeUnsigned}
import uni_extensions.common.{FeSerializationInfo, Xtype}

class FlnReplacersTest {
  private val q8 = QtypeScala.xtype(signed = true, IndexedSeq(1f), -1, 8)
  private val shape = ShapeScala(Seq(4, 4, 3))
  private val td = TensorDesc(shape, q8)
  private def out = new TensorOutInfo(q8)

  private def placeholder(si: FeSerializationInfo) =
    new Placeholder("in", None, DataFormat.HWC, 0, shape, si, IndexedSeq(), IndexedSeq(out))
  private def const(id: String, s: ShapeScala, q: Xtype) =
    Const(id, Tensor(IndexedSeq.fill(s.product)(0f), s, q), TensorOutInfo(q), None)
  private def fused(edges: LayerEdge*): FlnNet =
    FlnNet.fromLayerGraph(LayerNet("net", Graph(edges.toList), DataFormat.HWC, "net0", Map()).refresh())
  private def flns(net: FlnNet): List[Fln] = net.flnGraph.topoSort().map(_.t)

  // in -> add <- c (unsigned), add -> out
  @Test def constTakesTheAdvisedQtypeAndItsConsumerFollows(): Unit = {
    val c = const("c", shape, q8.withSignedness(QtypeUnsigned))
    val add = new Add("add", IndexedSeq(td, c.outTensorDesc), IndexedSeq(out))
    val p = placeholder(FeSerializationInfo.empty)
    val res = FlnQTypeReplacer().replace(fused(LayerEdge(p.output, add.inputs(0)), LayerEdge(c.output, add.inputs(1)),
      LayerEdge(add.output, new Output("out", IndexedSeq(td)).input)))

    val layers = flns(res).flatMap(_.nodesByOrder())
    assertEquals(QtypeSigned, layers.collectFirst { case c: Const => c.output.qtype().sign }.get)
    assertEquals(QtypeSigned, layers.collectFirst { case a: Add => a.inputs(1).qtype().sign }.get)
    assertFalse(layers.exists(_.isInstanceOf[Cast]), "the const is re-quantized, no cast is needed")
  }

  @Test def unsupportedLayerFailsWithTheAdvisorsMessage(): Unit = {
    val ed = new ExpandDims("ed", 0, IndexedSeq(td), IndexedSeq(out))
    val net = fused(LayerEdge(placeholder(FeSerializationInfo.empty).output, ed.input),
      LayerEdge(ed.output, new Output("out", IndexedSeq(td)).input))
    val e = assertThrows(classOf[DnnMessageException], () => FlnQTypeReplacer().replace(net))
    assertTrue(e.getMessage.contains("Layer ed of kind ExpandDims is not supported by the DSP"), e.getMessage)
  }

  // in (planar) -> conv (reads aligned data) <- filter, conv -> out
  @Test def serialisationMismatchIsBridgedByAChainOfTransforms(): Unit = {
    val filter = const("filter", ShapeScala(Seq(1, 1, 3, 8)), q8)
    val conv = Conv2D("conv", 1, new Cfg2d(1, 1, 1, 1, 0, 0, 0, 0), DataFormat.HWC, Semantics.of(),
      IndexedSeq(td, filter.outTensorDesc), IndexedSeq(out))
    val res = FlnTransformReplacer().replace(fused(LayerEdge(placeholder(Planar).output, conv.inputs(0)),
      LayerEdge(filter.output, conv.inputs(1)), LayerEdge(conv.output, new Output("out", IndexedSeq(td)).input)))

    val steps = flns(res).collect { case SingletonFln(t: Transform) => (t.id(), t.inputSerInfo, t.outputSerInfo) }
    assertEquals(List(("transform-0-in", Planar, Interleaved), ("transform-0-0-in", Interleaved, Aligned)), steps)
    val intoConv = res.flnGraph.edges().collect { case e: FlnEdge if e.targetLayerIn.layer.id() == "conv" => e.source.t.id() }
    assertEquals(Set("transform-0-0-in", "filter"), intoConv.toSet)
    assertEquals(5, res.flnGraph.edges().size)
  }

  @Test def placeholderWithoutSerialisationTakesTheDsps(): Unit = {
    val res = FlnPlaceholderReplacer().replace(fused(LayerEdge(placeholder(FeSerializationInfo.empty).output,
      new Output("out", IndexedSeq(td)).input)))
    assertEquals(List(Interleaved), flns(res).collect { case SingletonFln(p: Placeholder) => p.si })
  }

  // in -> [add -> relu] <- c, [add -> relu] -> sig -> out; the edge inside the Fln is 8-bit
  @Test def innerEdgeIsWidenedTo16BitsAndTheNetStaysValid(): Unit = {
    val c = const("c", shape, q8)
    val add = new Add("add", IndexedSeq(td, td), IndexedSeq(out))
    val relu = new Relu("relu", IndexedSeq(td), IndexedSeq(out))
    val sig = new Sigmoid("sig", IndexedSeq(td), IndexedSeq(out))
    val fln = Fln(Graph(List(LayerEdge(add.output, relu.input))), List("add", "relu"), "add_relu")
    val Seq(p, cf, sf, of) = Seq(placeholder(FeSerializationInfo.empty), c, sig, new Output("out", IndexedSeq(td)))
      .map(l => SingletonFln(l, l.id()))
    val net = FlnNet("net", Graph[Fln](List(FlnEdge(p.output, fln.inputs(0)), FlnEdge(cf.output, fln.inputs(1)),
      FlnEdge(fln.output, sf.input), FlnEdge(sf.output, of.input))), DataFormat.HWC, "net0", Map())
    val res = FlnFixReplacer().replace(net)

    val fixed = flns(res).find(_.id() == "add_relu").get
    assertEquals(List(16), fixed.edges.map(_.layerSourceOut.qtype().nbits))
    assertEquals(16, fixed.nodesByOrder()(1).input.qtype().nbits)
    assertEquals(8, fixed.output.qtype().nbits)
    assertEquals(4, res.flnGraph.edges().size)
    FlnNetValidator(res).validate
  }
}
