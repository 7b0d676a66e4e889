/*
 * Tests the replacers that split grouped convolutions and the one that merges split branches back
 * into a grouped conv. DmConv2dReplacer splits a depth-multiplier conv into convs whose outputs
 * are concatenated and interleaved back. ConvGroupUnzipReplacer slices the input into one conv per
 * group and concatenates the results. ConvGroupZipReplacer turns a split, parallel convs and a
 * concat into one grouped conv. An unchanged link list means nothing was replaced.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.DataFormat.HWC
import uni_extensions.common.FeSemantic.Semantics
import uni_extensions.common.Xtype
import altair.dnn.convert.TestNets._

class ConvGroupReplacersTest {
  private def data(n: LayerNet, id: String) = get[Const](n, id).tensor.data

  /** x (2,2,ci*groups) -> conv of `groups` groups with `co` out channels -> next (or an Output). */
  private def grouped(ci: Int, groups: Int, co: Int, next: Option[Layer => Layer] = None): LayerNet = {
    // w has ci input channels per group and co out channels in all, the filter layout of a grouped
    // conv.
    val (x, w, b) = (ph("x", 2, 2, ci * groups), const("w", 1, 1, ci, co), const("b", co))
    val c = conv2d("c", x, w, b, k(1), groups)
    convChain(x, c, w, b, next.map(_(c)).toSeq: _*)()
  }

  /** x (2,2,ci*groups) -> conv of `groups` groups, `co` out channels with the per-channel mls 0, 1, 2, ... -> an Output. */
  private def perChannel(ci: Int, groups: Int, co: Int): LayerNet = {
    val (x, w, b) = (ph("x", 2, 2, ci * groups), const("w", 1, 1, ci, co), const("b", co))
    // The per-channel mls 0 to co-1 sit on axis 2, the channel axis of the (2, 2, co) output.
    val q = QtypeScala.xtype(true, IndexedSeq.tabulate(co)(_.toFloat), 2, 8)
    convChain(x, Conv2D("c", groups, k(1), HWC, Conv2D.defaultFilterLayout(HWC), in(x, w, b), info(q)), w, b)()
  }
  private def mls(n: LayerNet, id: String) = QtypeScala.scml(get[Layer](n, id).outTensorDesc.qtype)

  @Test def depthMultiplierConvWithTwoInputChannelsPerGroupGivesEachConvItsChannelsMls(): Unit = {
    // 2 groups of 2 in channels, 8 out: group g's out channels 4g..4g+3, conv i computes 4g+2i and 4g+2i+1
    val res = DmConv2dReplacer().replace(perChannel(2, 2, 8))
    assertEquals((IndexedSeq(0f, 1f, 4f, 5f), IndexedSeq(2f, 3f, 6f, 7f)), (mls(res, "c_dm0"), mls(res, "c_dm1")))
    assertEquals(IndexedSeq.tabulate(8)(_.toFloat), mls(res, "c_dmr"))
  }

  @Test def unzippedConvsTakeTheMlsOfTheirGroupsBlockOfChannels(): Unit = {
    // With 2 in channels per group over 3 groups, conv g takes out channels 2g and 2g+1, so group
    // 0 gets mls 0, 1 and group 2 gets 4, 5.
    val res = ConvGroupUnzipReplacer().replace(perChannel(2, 3, 6))
    assertEquals((IndexedSeq(0f, 1f), IndexedSeq(4f, 5f)), (mls(res, "c_cgu0"), mls(res, "c_cgu2")))
    val (x, w, b) = (ph("x", 2, 2, 6), const("w", 1, 1, 2, 6), const("b", 6))
    val c = conv2d("c", x, w, b, k(1), 3)
    val r = new Relu("r", in(c), info(QtypeScala.xtype(true, IndexedSeq.tabulate(6)(_.toFloat), 2, 8)))
    // A Relu after the grouped conv is split as well, and its copy for group 1 takes mls 2 and 3
    // of its 6.
    assertEquals(IndexedSeq(2f, 3f), mls(ConvGroupUnzipReplacer().replace(convChain(x, c, w, b, r)()), "r_cgu1"))
  }

  @Test def depthMultiplierConvSplitsIntoDepthwiseConvsInterleavedBack(): Unit = {
    val res = DmConv2dReplacer().replace(grouped(1, 2, 4))
    // With one in channel and 4 out channels over 2 groups, filter values 0 to 3 are dealt out
    // alternately: conv 0 gets channels 0 and 2, conv 1 gets 1 and 3, and the bias is split the
    // same way.
    assertEquals((Seq(0f, 2f), Seq(1f, 3f)), (data(res, "w_dm0_adapted"), data(res, "w_dm1")))
    assertEquals((Seq(0f, 2f), Seq(1f, 3f)), (data(res, "b_dm0_adapted"), data(res, "b_dm1")))
    assertEquals((2, sh(1, 1, 1, 2)), (get[Conv2D](res, "c_dm1").groups, get[Conv2D](res, "c_dm1").filters.shape))
    assertEquals(Set("c_dm0_ex->c_dmc:0", "c_dm1_ex->c_dmc:1", "c_dmc->c_dmr:0", "c_dmr->c_out0:0"), links(res).filter(l => l.contains("c_dmc") || l.startsWith("c_dmr")).toSet)
    // The two conv outputs reach the concat through the _ex layers and are joined into shape (2,
    // 2, 2, 2).
    assertEquals(sh(2, 2, 2, 2), get[Concat](res, "c_dmc").outShape)
    // A Relu after the conv is copied onto each branch ahead of the _ex layers, and c_dmr then
    // feeds the Relu's Output.
    val relu = DmConv2dReplacer().replace(grouped(1, 2, 4, Some(c => new Relu("r", in(c), info()))))
    assertEquals(Set("c_dm0->r_dm0:0", "c_dm1->r_dm1:0", "r_dm0->c_dm0_ex:0", "r_dm1->c_dm1_ex:0",
      "c_dmr->r_out0:0"), links(relu).filter(_.contains("r_")).toSet)
    // Two out channels over two groups is one per group, so nothing is split.
    val plain = grouped(1, 2, 2)
    assertEquals(links(plain), links(DmConv2dReplacer().replace(plain)))
  }

  @Test def groupedConvTheDspCannotRunIsUnzippedIntoPerGroupConvs(): Unit = {
    val res = ConvGroupUnzipReplacer().replace(grouped(2, 3, 6))
    // Each in-channel row of w holds 6 values; conv 0 takes columns 0 and 1 of both rows (0, 1, 6,
    // 7), and conv 1 takes columns 2 and 3.
    assertEquals((Seq(0f, 1f, 6f, 7f), Seq(2f, 3f, 8f, 9f)), (data(res, "w_cgu0_adapted"), data(res, "w_cgu1")))
    assertEquals((Seq(0f, 1f), Seq(4f, 5f)), (data(res, "b_cgu0_adapted"), data(res, "b_cgu2")))
    val slice = get[StrideSlice](res, "x1")
    assertEquals((List(0, 0, 2), List(2, 2, 4), sh(2, 2, 2)), (slice.begins, slice.ends, slice.outShape))
    assertEquals((1, sh(2, 2, 2)), (get[Conv2D](res, "c_cgu2").groups, get[Conv2D](res, "c_cgu2").outShape))
    assertEquals(Set("x", "x0", "x1", "x2"), ids(res).filter(_.startsWith("x")).toSet)
    assertEquals(Set("c_cgu0->c_cgu_ccon:0", "c_cgu1->c_cgu_ccon:1", "c_cgu2->c_cgu_ccon:2", "c_cgu_ccon->c_out0:0"),
      links(res).filter(_.contains("ccon")).toSet)
    // A conv with one in and one out channel per group, and one with 2 groups of 2 in channels,
    // both keep their links.
    for (n <- List(grouped(1, 3, 3), grouped(2, 2, 4))) assertEquals(links(n), links(ConvGroupUnzipReplacer().replace(n)))
  }

  @Test def splitConvsReadTheConvsInputWhenTheNextLayerTakesAnotherAtPort0(): Unit = {
    /** x -> r1 -> add:0 and x -> r0 -> conv (`groups` groups, `co` out channels) -> add:1, r1's edges listed first. */
    def branches(ci: Int, groups: Int, co: Int): LayerNet = {
      val x = ph("x", 2, 2, ci * groups)
      val (r0, r1, w, b) = (new Relu("r0", in(x), info()), new Relu("r1", in(x), info()), const("w", 1, 1, ci, co), const("b", co))
      val c = conv2d("c", r0, w, b, k(1), groups)
      val add = new Add("add", in(r1, c), info())
      // Listing r1's edges first puts add's port 0 ahead of the conv; the split convs must still
      // read r0, the conv's own input.
      net(e(x, r1), e(r1, add), e(x, r0), e(r0, c), e(w, c, 1), e(b, c, 2), e(c, add, 1), e(add, sink(add)))
    }
    val unzipped = links(ConvGroupUnzipReplacer().replace(branches(2, 3, 6)))
    assertTrue(Set("r0->r00:0", "r1->add:0", "c_cgu_ccon->add:1").subsetOf(unzipped.toSet), unzipped.toString)
    val dm = links(DmConv2dReplacer().replace(branches(1, 2, 4)))
    assertTrue(Set("r0->c_dm0:0", "r0->c_dm1:0", "r1->add:0", "c_dmr->add:1").subsetOf(dm.toSet), dm.toString)
  }

  @Test def unzippedConvKeepsItsPreluPerGroupWithTheAlphaSliced(): Unit = {
    val (x, w, b, al) = (ph("x", 2, 2, 6), const("w", 1, 1, 2, 6), const("b", 6), const("al", 6))
    val c = conv2d("c", x, w, b, k(1), 3)
    val pr = new Prelu("pr", in(c, al), info())
    val res = ConvGroupUnzipReplacer().replace(convChain(x, c, w, b, pr)(e(al, pr, 1)))
    // The 6 alpha values are sliced per group like the bias, so group 0 gets 0, 1 and group 2 gets
    // 4, 5.
    assertEquals((Seq(0f, 1f), Seq(4f, 5f)), (data(res, "al_cgu0_adapted"), data(res, "al_cgu2")))
    // Each group's Prelu reads its conv and its alpha slice, and the Prelu outputs are
    // concatenated in c_cgu_acon before the Output.
    assertEquals(Set("c_cgu1->pr_cgu1:0", "al_cgu1->pr_cgu1:1", "pr_cgu1->c_cgu_acon:1", "c_cgu_acon->pr_out0:0"),
      links(res).filter(l => l.contains("pr_cgu1") || l.contains("out0")).toSet)
  }

  @Test def aPreluLeftInPlaceBesideTheSplitConvKeepsItsAlpha(): Unit = {
    // When the conv output also feeds its own sink, the Prelu stays after the merged output and
    // keeps the alpha, whether it holds one value or one per channel.
    for (alpha <- List(sh(1), sh(6))) {
      val (x, w, b, al) = (ph("x", 2, 2, 6), const("w", 1, 1, 2, 6), const("b", 6), constOf("al", alpha, Seq.fill(alpha.product)(0.5f)))
      val c = conv2d("c", x, w, b, k(1), 3)
      val pr = new Prelu("pr", in(c, al), info())
      val res = links(ConvGroupUnzipReplacer().replace(convChain(x, c, w, b, pr)(e(al, pr, 1), e(c, sink(c)))))
      assertTrue(Set("al->pr:1", "c_cgu_ccon->pr:0", "c_cgu_ccon->c_out0:0").subsetOf(res.toSet), res.toString)
    }
    for (alpha <- List(sh(1), sh(4))) {
      val (x, w, b, al) = (ph("x", 2, 2, 2), const("w", 1, 1, 1, 4), const("b", 4), constOf("al", alpha, Seq.fill(alpha.product)(0.5f)))
      val c = conv2d("c", x, w, b, k(1), 2)
      val pr = new Prelu("pr", in(c, al), info())
      val res = links(DmConv2dReplacer().replace(convChain(x, c, w, b, pr)(e(al, pr, 1), e(c, sink(c)))))
      assertTrue(Set("al->pr:1", "c_dmr->pr:0", "c_dmr->c_out0:0").subsetOf(res.toSet), res.toString)
    }
  }

  /** x -> split -> two convs of ci input channels (-> activations) -> concat; conv 1 has qtype q1. */
  private def diamond(ci: Int, act: Option[(String, Layer) => Layer] = None, q1: Xtype = q8, extra: Seq[Layer => Layer] = Nil): LayerNet = {
    val x = ph("x", 2, 2, 2 * ci)
    val s = new Split("s", 2, List(ci, ci), in(x), info())
    val branches = (0 to 1).map { i =>
      // Branch i gets filter value 5 + 2i on each input channel and bias 1 + i, so branch 0 has 5
      // and 1 and branch 1 has 7 and 2.
      val (w, b) = (constOf(s"w$i", sh(1, 1, ci, 1), Seq.fill(ci)(5f + 2 * i)), constOf(s"b$i", sh(1), Seq(1f + i)))
      val c = Conv2D(s"c$i", 1, k(1), HWC, Semantics.of(), IndexedSeq(s.outputs(i).tensorDesc, w.outTensorDesc, b.outTensorDesc), info(if (i == 1) q1 else q8))
      val a = act.map(_(s"a$i", c))
      (List(LayerEdge(s.outputs(i), c.input), e(w, c, 1), e(b, c, 2)) ++ a.map(e(c, _)), a.getOrElse(c))
    }
    val cc = new Concat("cc", 2, in(branches.map(_._2): _*), info())
    val joins = branches.map(_._2).zipWithIndex.map { case (l, i) => e(l, cc, i) }
    val uses = extra.map(_(cc)).flatMap(u => List(e(cc, u), e(u, sink(u))))
    net((e(x, s) +: branches.flatMap(_._1)) ++ joins ++ uses :+ e(cc, sink(cc)): _*)
  }

  @Test def splitConvsConcatDiamondBecomesOneGroupedConv(): Unit = {
    val res = ConvGroupZipReplacer().replace(diamond(1))
    // The grouped conv takes the concat's id and reads the joined w0_cg and b0_cg consts on ports
    // 1 and 2.
    assertEquals(Set("x->cc:0", "w0_cg->cc:1", "b0_cg->cc:2", "cc->cc_out0:0"), links(res).toSet)
    assertEquals((2, sh(2, 2, 2)), (get[Conv2D](res, "cc").groups, get[Conv2D](res, "cc").outShape))
    assertEquals((Seq(5f, 7f), Seq(1f, 2f)), (data(res, "w0_cg"), data(res, "b0_cg")))
    assertEquals((IndexedSeq(1f, 1f), 3), (QtypeScala.scml(get[Const](res, "w0_cg").qtype), get[Const](res, "w0_cg").qtype.mlAxis))
    val wide = diamond(2)
    // Branches with 2 input channels each are not zipped.
    assertEquals(links(wide), links(ConvGroupZipReplacer().replace(wide)))
  }

  @Test def zippedActivationKeepsTheConcatIdAndTheConvsTakeTheBranchQtype(): Unit = {
    val sigmoid = Some((id: String, c: Layer) => new Sigmoid(id, in(c), info()))
    for ((q1, ml) <- List(q8 -> 1f, qt(ml = 2f) -> 8f)) {
      val res = ConvGroupZipReplacer().replace(diamond(1, sigmoid, q1))
      // The activation keeps the concat's id cc while the zipped conv becomes cc_cg; the filter
      // drops the edges coming from the joined consts.
      assertEquals(Set("x->cc_cg:0", "cc_cg->cc:0", "cc->cc_out0:0"), links(res).filterNot(_.contains("0_cg->")).toSet)
      assertEquals("Sigmoid", get[Layer](res, "cc").kind())
      assertEquals(IndexedSeq(ml), QtypeScala.scml(get[Conv2D](res, "cc_cg").outTensorDesc.qtype))
    }
  }

  @Test def zippedActivationWhoseConcatFeedsTwoLayersDropsTheSplit(): Unit = {
    val sigmoid = Some((id: String, c: Layer) => new Sigmoid(id, in(c), info()))
    val res = ConvGroupZipReplacer().replace(diamond(1, sigmoid, extra = Seq(cc => new Relu("r", in(cc), info()))))
    // Even though the concat also feeds the Relu, the split s is removed.
    assertFalse(ids(res).contains("s"), ids(res).toString)
    assertEquals(Set("x->cc_cg:0", "cc_cg->cc:0", "cc->r:0", "cc->cc_out0:0", "r->r_out0:0"), links(res).filterNot(_.contains("0_cg->")).toSet)
  }
}
