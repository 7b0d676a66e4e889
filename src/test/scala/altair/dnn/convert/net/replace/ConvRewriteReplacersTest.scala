/*
 * Exercises replacers that rewrite a conv or a matrix product into other layers, or fold a
 * neighbour into it. The rewrites are: a stride-1 Conv2DTranspose into a Conv2D, a PReLU's ml into
 * a float conv's 16-bit qtype, MatMulBias into a pointwise conv, a whole-input conv into reshape,
 * MatMulBias and reshape, a strided conv into polyphase slices, and a scalar Add into a conv's
 * addValue. Weight checks compare the tensor data of Const layers found in the result against the
 * expected order. The last test builds the replacer's private AddConst by reflection to check its
 * clone.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.errors.DnnMessageException
import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.tensor.Tensor
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.DataFormat.{CHW, HWC}
import uni_extensions.common.FeSemantic.Semantics
import uni_extensions.common.Xtype
import altair.dnn.convert.TestNets._

class ConvRewriteReplacersTest {
  /**
   * Collects every Const in the result; tests pick the rewritten weight by skipping the one whose
   * id is "b".
   */
  private def consts(res: LayerNet) = layers(res).collect { case c: Const => c }

  @Test def stride1TransposedConvBecomesConvWithFlippedTaps(): Unit = {
    val (x, w, b) = (ph("x", 3, 3, 1), const("w", 2, 2, 1, 2), const("b", 2))
    // ct(s) builds the transpose conv over x, w and b; ct(1) is rewritten, while ct(2) must come
    // back with unchanged links.
    def ct(s: Int) = new Conv2DTranspose("ct", 1, k(2, s), HWC, Semantics.of(), in(x, w, b), info())
    val res = Conv2dTransposeToConv2dReplacer().replace(convChain(x, ct(1), w, b)())
    // Weight links are filtered out because the rewritten weight enters under an id beginning with
    // "w_"; x and b keep ports 0 and 2 on the new Conv2D ct_ct.
    assertEquals(Set("x->ct_ct:0", "b->ct_ct:2", "ct_ct->ct_out0:0"), links(res).filterNot(_.startsWith("w_")).toSet)
    // The expected data reads as pairs (6,7),(4,5),(2,3),(0,1): the pairs come in reversed order
    // and the two values inside each pair keep their order.
    assertEquals(Seq(6f, 7f, 4f, 5f, 2f, 3f, 0f, 1f), consts(res).find(_.id() != "b").get.tensor.data)
    assertEquals(sh(2, 2, 2), get[Conv2D](res, "ct_ct").outShape)
    val strided = convChain(x, ct(2), w, b)()
    assertEquals(links(strided), links(Conv2dTransposeToConv2dReplacer().replace(strided)))
  }

  @Test def floatConvBeforePreluTakesTheScaledPreluMlIn16Bits(): Unit = {
    val (x, w, b) = (ph("x", 2, 2, 1), const("w", 1, 1, 1, 1), const("b", 1))
    // Each case pairs an alpha with the factor applied to the Prelu's ml of 2: alpha 0.1 gives
    // 2*16 = 32, alpha 0 gives 2*64 = 128, and alpha 2 gives 2*1 = 2, all in a signed 16-bit
    // qtype.
    for ((alpha, factor) <- List(0.1f -> 16f, 0f -> 64f, 2f -> 1f)) {
      // The conv's output info is FLOAT; the "quantized" net below is built without it.
      val c = Conv2D("c", 1, k(1), HWC, Semantics.of(), in(x, w, b), info(Xtype.FLOAT))
      val al = constOf("al", sh(1), Seq(alpha))
      val pr = new Prelu("pr", in(c, al), info(qt(ml = 2f)))
      val res = ConvPreluMlReplacer().replace(convChain(x, c, w, b, pr)(e(al, pr, 1)))
      assertEquals(QtypeScala.xtype(true, IndexedSeq(2f * factor), -1, 16), get[Conv2D](res, "c").outTensorDesc.qtype)
    }
    // This net has no Prelu and a conv built without the FLOAT info, and its links must stay
    // unchanged.
    val quantized = convChain(x, conv2d("c", x, w, b, k(1)), w, b)()
    assertEquals(links(quantized), links(ConvPreluMlReplacer().replace(quantized)))
  }

  @Test def matMulBiasOn3dInputBecomesPointwiseConv(): Unit = {
    val (p, w) = (ph("p", 2, 2, 4), const("w", 4, 3))
    // Wires p, w and b into the MatMulBias on ports 0, 1 and 2, so the valid case and the
    // mismatched case differ only in the bias.
    def mmbNet(b: Const) = {
      val m = new MatMulBias("mmb", false, in(p, w, b), info())
      chain(p, m)(e(w, m, 1), e(b, m, 2))
    }
    val res = MMBToConvReplacer().replace(mmbNet(const("b", 3)))
    val f = consts(res).find(_.id() != "b").get
    // The 4x3 weight becomes a 1x1x4x3 filter with ml axis 3 and its 12 values in unchanged order;
    // the MatMulBias becomes Conv2D mmb_3dc with a 2x2x3 output.
    assertEquals((sh(1, 1, 4, 3), 3, Seq.tabulate(12)(_.toFloat)), (f.shape, f.qtype.mlAxis, f.tensor.data))
    assertEquals((sh(2, 2, 3), k(1)), (get[Conv2D](res, "mmb_3dc").outShape, get[Conv2D](res, "mmb_3dc").cfg))
    // A bias built with 2 elements against a weight with 3 columns is rejected, and the message
    // names BiasShape(0).
    val ex = assertThrows(classOf[DnnMessageException], () => MMBToConvReplacer().replace(mmbNet(const("b", 2))))
    assertTrue(ex.getMessage.contains("BiasShape(0)"))
  }

  @Test def convOverTheWholeInputBecomesReshapeMatMulBiasReshapeInBothLayouts(): Unit = {
    // In each case the conv window covers the whole input. The first three weights after reshaping
    // are input element 0 for outputs 0, 1 and 2. With HWC weights these are the adjacent values
    // 0, 1, 2. With CHW weights the output axis is outermost, so they are 3*2*2 = 12 apart: 0, 12,
    // 24.
    for ((df, x, w, data, out) <- List((HWC, ph("x", 2, 2, 3), const("w", 2, 2, 3, 4), Seq(0f, 1f, 2f), sh(1, 1, 4)),
                                        (CHW, ph("x", 3, 2, 2), const("w", 4, 3, 2, 2), Seq(0f, 12f, 24f), sh(4, 1, 1)))) {
      val b = const("b", 4)
      val res = FcReplacer().replace(convChain(x, conv2d("c", x, w, b, k(2), df = df), w, b)())
      // The conv becomes a reshape of x (c_reshaped), a product c_fc with the reshaped weight and
      // the bias, and a reshape back that keeps the conv's id c.
      assertEquals(List("x", "c_reshaped", "w_reshaped", "b", "c_fc", "c", "c_out0"), ids(res))
      val f = get[Const](res, "w_reshaped")
      assertEquals((sh(12, 4), 1, data), (f.shape, f.qtype.mlAxis, f.tensor.data.take(3)))
      // The input is flattened to 12 values; the final reshape restores 1x1x4 in HWC or 4x1x1 in
      // CHW.
      assertEquals((sh(12), out), (get[Reshape](res, "c_reshaped").outShape, get[Reshape](res, "c").outShape))
    }
    val (x, w, b) = (ph("x", 2, 2, 3), const("w", 1, 1, 3, 4), const("b", 4))
    // The pointwise conv does not span the 2x2 input, so FcReplacer leaves its links as they were.
    val pointwise = convChain(x, conv2d("c", x, w, b, k(1)), w, b)()
    assertEquals(links(pointwise), links(FcReplacer().replace(pointwise)))
  }

  @Test def stridedConvBecomesPadPhaseSlicesConcatAndStride1Conv(): Unit = {
    val (x, w, b) = (ph("x", 4, 4, 1), const("w", 3, 3, 1, 1), const("b", 1))
    val res = PolyphaseConvReplacer().replace(convChain(x, conv2d("c", x, w, b, k(3, 2, 1)), w, b)())
    // The input is padded (c_pad) and split into four phase slices c_pf(i;j), one per row and
    // column parity; the slices are concatenated (c_concat) and fed to the conv.
    assertEquals(List("c_pad", "c_pf(0;0)", "c_pf(0;1)", "c_pf(1;0)", "c_pf(1;1)", "c_concat", "c_out0"), ids(res).filter(_.startsWith("c_")))
    // The nine taps 0..8 spread over 16 slots, with zeros wherever a phase has no tap at that
    // position.
    assertEquals(Seq(0, 1, 3, 4, 2, 0, 5, 0, 6, 7, 0, 0, 8, 0, 0, 0).map(_.toFloat), get[Const](res, "w_pf").tensor.data)
    // After the rewrite the conv reads the 3x3x4 concat with the asserted cfg and still gives the
    // original 2x2x1 output.
    assertEquals((k(2), sh(3, 3, 4), sh(2, 2, 1)), (get[Conv2D](res, "c").cfg, get[Conv2D](res, "c").inputShape, get[Conv2D](res, "c").outShape))
    val w2 = const("w", 2, 2, 1, 1)
    // Without padding no c_pad is inserted, and the four phases concatenate to 2x2x4.
    val unpadded = PolyphaseConvReplacer().replace(convChain(x, conv2d("c", x, w2, b, k(2, 2)), w2, b)())
    assertFalse(ids(unpadded).contains("c_pad"))
    assertEquals(sh(2, 2, 4), get[Concat](unpadded, "c_concat").outShape)
  }

  @Test def scalarConstAddedAfterAConvBecomesItsAddValue(): Unit = {
    val (x, w, b, v) = (ph("x", 2, 2, 1), const("w", 1, 1, 1, 1), const("b", 1), constOf("v", sh(1), Seq(3f)))
    // The conv takes the Add's output qtype, and its addValue is quantized with it.
    val c = Conv2D("c", 1, k(1), HWC, Semantics.of(), in(x, w, b), info(qt(ml = 4f)))
    val add = new Add("add", in(c, v), info(qt(ml = 8f)))
    // The Add and the scalar const v are removed, and the conv feeds the Add's sink directly.
    val res = AddValueReplacer().replace(convChain(x, c, w, b, add)(e(v, add, 1)))
    assertEquals(List("x", "w", "b", "c", "add_out0"), ids(res))
    val folded = get[Conv2D](res, "c")
    // The folded addValue is 48.0, the conv's breadcrumbs point to the Add's id, and its output
    // qtype is the Add's, with ml 8.
    assertEquals((48.0, "add", qt(ml = 8f)), (folded.addValue, folded.breadcrumbs.expectedId, folded.outTensorDesc.qtype))
    val relu = new Relu("relu", in(x), info())
    val add2 = new Add("add", in(relu, v), info())
    // Here the Add follows a Relu rather than a conv, so nothing is folded.
    val kept = chain(x, relu, add2)(e(v, add2, 1))
    assertEquals(links(kept), links(AddValueReplacer().replace(kept)))
  }

  // The AddConst that AddValueReplacer makes between its passes is private; a refresh clones it with new values.
  @Test def addConstCloneTakesTheNewIdDescsAndOutputInfo(): Unit = {
    // A private inner class's constructor takes the enclosing instance first, so an
    // AddValueReplacer is passed before the id, tensor, input descs and info.
    val ctor = Class.forName("altair.dnn.convert.net.replace.AddValueReplacer$AddConst").getConstructors.head
    val ac = ctor.newInstance(AddValueReplacer(), "a", Tensor(IndexedSeq(3f), sh(1), q8), IndexedSeq(td(2, 2, 1)), info()).asInstanceOf[Layer]
    // The clone must show the new id, input shape and output qtype, not those it was built with.
    val c = ac.clone(IndexedSeq(td(4, 4, 1)), info(qt(ml = 8f)), "b", None)
    assertEquals(("b", sh(4, 4, 1), qt(ml = 8f)), (c.id(), c.outShape, c.outTensorDesc.qtype))
  }
}
