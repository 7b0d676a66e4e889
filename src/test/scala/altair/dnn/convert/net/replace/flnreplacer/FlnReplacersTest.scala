/*
 * Exercises four Fln-level replacers on small chains built with TestNets. FlnQTypeReplacer
 * re-quantizes a const to the advised signedness, updates its consumer's input to match and
 * rejects layers the DSP advisor does not support. FlnTransformReplacer bridges a serialisation
 * mismatch with Transform Flns, and FlnPlaceholderReplacer gives an unset placeholder the DSP's
 * serialisation. FlnFixReplacer widens an edge inside a multi-layer Fln to 16 bits, leaves the
 * Fln's boundary at 8 bits and keeps the net valid. All tests share the 4x4x3 descriptor d and
 * read results through flns.
 */
package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.errors.DnnMessageException
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{Fln, FlnEdge, FlnNet, LayerEdge, SingletonFln}
import altair.dnn.convert.TestNets._
import altair.dnn.convert.main.FlnNetValidator
import altair.graph.lib.graph.Graph
import dsp.DspLayerAdvisor.{Aligned, Interleaved, Planar}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSemantic.Semantics
import uni_extensions.common.FeSerializationInfo
import uni_extensions.common.QtypeSignedness.{QtypeSigned, QtypeUnsigned}

class FlnReplacersTest {
  /**
   * Every layer here reads and writes this 4x4x3 descriptor, so the edges between them line up
   * without any reshaping.
   */
  private val d = td(4, 4, 3)
  private def placeholder(si: FeSerializationInfo = FeSerializationInfo.empty) = phOf("in", d.shape, si = si)
  /**
   * Topological order makes positional checks stable, such as the order of the two Transforms or
   * finding relu at index 1 inside the fused Fln.
   */
  private def flns(net: FlnNet): List[Fln] = net.flnGraph.topoSort().map(_.t)

  // in -> add <- c (unsigned), add -> out
  @Test def constTakesTheAdvisedQtypeAndItsConsumerFollows(): Unit = {
    // 48 = 4*4*3 values fill the shape. The const starts unsigned so that the replacer has
    // something to change.
    val c = constOf("c", d.shape, Seq.fill(48)(0f), q8.withSignedness(QtypeUnsigned))
    val add = new Add("add", IndexedSeq(d, c.outTensorDesc), info())
    // e(c, add, 1) wires the const to add's second input, the input checked at 64.
    val res = FlnQTypeReplacer().replace(fln(chain(placeholder(), add)(e(c, add, 1))))

    val layers = flns(res).flatMap(_.nodesByOrder())
    // The const was built unsigned, so reading signed here shows the advised qtype replaced its
    // own.
    assertEquals(QtypeSigned, layers.collectFirst { case c: Const => c.output.qtype().sign }.get)
    // The consumer's input descriptor must follow the const's new qtype. Otherwise the edge would
    // join mismatched types and need the Cast ruled out below.
    assertEquals(QtypeSigned, layers.collectFirst { case a: Add => a.inputs(1).qtype().sign }.get)
    assertFalse(layers.exists(_.isInstanceOf[Cast]), "the const is re-quantized, no cast is needed")
  }

  @Test def unsupportedLayerFailsWithTheAdvisorsMessage(): Unit = {
    val net = fln(chain(placeholder(), new ExpandDims("ed", 0, IndexedSeq(d), info()))())
    val ex = assertThrows(classOf[DnnMessageException], () => FlnQTypeReplacer().replace(net))
    assertTrue(ex.getMessage.contains("Layer ed of kind ExpandDims is not supported by the DSP"), ex.getMessage)
  }

  // in (planar) -> conv (reads aligned data) <- filter, conv -> out
  @Test def serialisationMismatchIsBridgedByAChainOfTransforms(): Unit = {
    val filter = const("filter", 1, 1, 3, 8)
    val conv = Conv2D("conv", 1, k(1), DataFormat.HWC, Semantics.of(), IndexedSeq(d, filter.outTensorDesc), info())
    val res = FlnTransformReplacer().replace(fln(chain(placeholder(Planar), conv)(e(filter, conv, 1))))

    val steps = flns(res).collect { case SingletonFln(t: Transform) => (t.id(), t.inputSerInfo, t.outputSerInfo) }
    // Planar cannot reach Aligned in one step: the first Transform goes Planar to Interleaved, and
    // the second, whose id nests a further -0, goes Interleaved to Aligned.
    assertEquals(List(("transform-0-in", Planar, Interleaved), ("transform-0-0-in", Interleaved, Aligned)), steps)
    val intoConv = res.flnGraph.edges().collect { case e: FlnEdge if e.targetLayerIn.layer.id() == "conv" => e.source.t.id() }
    // Only the last Transform feeds conv's data input. The filter const keeps its direct edge, so
    // it is not transformed.
    assertEquals(Set("transform-0-0-in", "filter"), intoConv.toSet)
    // Five edges: in to transform-0-in, to transform-0-0-in, to conv, plus filter to conv and conv
    // to out.
    assertEquals(5, res.flnGraph.edges().size)
  }

  @Test def placeholderWithoutSerialisationTakesTheDsps(): Unit = {
    val res = FlnPlaceholderReplacer().replace(fln(chain(placeholder())()))
    // A placeholder built with FeSerializationInfo.empty ends up Interleaved.
    assertEquals(List(Interleaved), flns(res).collect { case SingletonFln(p: Placeholder) => p.si })
  }

  // in -> [add -> relu] <- c, [add -> relu] -> sig -> out; the edge inside the Fln is 8-bit
  @Test def innerEdgeIsWidenedTo16BitsAndTheNetStaysValid(): Unit = {
    val c = const("c", 4, 4, 3)
    val add = new Add("add", IndexedSeq(d, d), info())
    val relu = new Relu("relu", IndexedSeq(d), info())
    val sig = new Sigmoid("sig", IndexedSeq(d), info())
    // A hand-built Fln that fuses add and relu. Its single inner LayerEdge is the edge
    // FlnFixReplacer should widen.
    val fln = Fln(Graph(List(LayerEdge(add.output, relu.input))), List("add", "relu"), "add_relu")
    // Every other layer becomes its own SingletonFln named after the layer id. The pattern binds
    // the placeholder, const, sigmoid and output sink in that order.
    val Seq(p, cf, sf, of) = Seq(placeholder(), c, sig, sink(sig))
      .map(l => SingletonFln(l, l.id()))
    // Four Fln edges: placeholder and const into the fused Fln's inputs 0 and 1, then fused Fln to
    // sig and sig to the sink.
    val net = FlnNet("net", Graph[Fln](List(FlnEdge(p.output, fln.inputs(0)), FlnEdge(cf.output, fln.inputs(1)),
      FlnEdge(fln.output, sf.input), FlnEdge(sf.output, of.input))), DataFormat.HWC, "net0", Map())
    val res = FlnFixReplacer().replace(net)

    val fixed = flns(res).find(_.id() == "add_relu").get
    // Only the inner edge is widened. relu's input follows it to 16 bits, while the Fln's output
    // seen by sig stays 8 bits, so the Flns around it need no change.
    assertEquals(List(16), fixed.edges.map(_.layerSourceOut.qtype().nbits))
    assertEquals(16, fixed.nodesByOrder()(1).input.qtype().nbits)
    assertEquals(8, fixed.output.qtype().nbits)
    // The widening stays inside the Fln: the outer graph keeps the same four edges.
    assertEquals(4, res.flnGraph.edges().size)
    FlnNetValidator(res).validate
  }
}
