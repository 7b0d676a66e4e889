/*
 * Exercises replacers that rewrite convolution-related layers: folding a Pad into the following
 * Conv2D, splitting out strides, turning a whole-input MaxPool into ReduceMax, UpSampling2D into a
 * bilinear Resize, and an axis-0 Concat into ConcatHwc. Each test builds a small net with the
 * TestNets helpers and runs one replacer's replace on it. It then checks layer ids, edge strings,
 * configs or shapes. Several tests also build a net the replacer must not touch and check that its
 * links come back unchanged.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import helpers.Cfg2d
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.DataFormat
import uni.model.model.uni.layer.DataFormat.{CHW, HWC}
import altair.dnn.common.tensor.TensorOutInfo
import uni_extensions.common.FeSemantic.{CHANNELS, HEIGHT, Semantics, WIDTH}
import uni_extensions.common.FeSerializationInfo
import altair.dnn.convert.TestNets._

class ConvReplacersTest {
  private val p = ph("p", 4, 4, 3)
  /**
   * Every conv built here has id "c", so the ids and links the tests expect after a rewrite are
   * named after it; the layout defaults to HWC.
   */
  private def conv(from: Layer, cfg: Cfg2d, df: DataFormat = HWC) = Conv2D("c", 1, cfg, df, Semantics.of(), in(from), info())

  @Test def zeroPadIsJoinedIntoTheFollowingConv(): Unit = {
    val pad = new Pad("pad", List(1, 1, 1, 1, 0, 0), 0.0, in(p), info())
    val c = conv(pad, k(3))
    // The Pad disappears and its padding moves into the Conv2D's cfg, so the conv's input shape
    // becomes the placeholder's unpadded size.
    val res = ConvPadJoinerReplacer().replace(chain(p, pad, c)())
    assertEquals(List("p", "c", "c_out0"), ids(res))
    assertEquals((new Cfg2d(3, 3, 1, 1, 1, 1, 1, 1), sh(4, 4, 3)), (get[Conv2D](res, "c").cfg, get[Conv2D](res, "c").inputShape))
    // The extra sink on the Pad's output gives it a second consumer, so the Pad cannot be folded
    // away and the links must stay as they were.
    val shared = chain(p, pad, c)(e(pad, sink(pad)))
    assertEquals(links(shared), links(ConvPadJoinerReplacer().replace(shared)))
  }

  @Test def stridedPointwiseConvBecomesPadSliceAndConvInBothLayouts(): Unit =
    // The CHW case uses a placeholder with the channel axis first, so both layouts describe the
    // same 4x4 image with 3 channels.
    for ((df, x) <- List(HWC -> p, CHW -> ph("p", 3, 4, 4))) {
      val res = Conv2dStrideReplacer().replace(chain(x, conv(x, k(1, 2, 1), df))())
      // Going by the test name, c_isp and c_is are the pad and slice inserted before the conv,
      // which then runs with the asserted cfg and gives a 3x3x3 output.
      assertEquals(List("p", "c_isp", "c_is", "c", "c_out0"), ids(res))
      assertEquals(sh(3, 3, 3), get[Conv2D](res, "c").outShape)
      assertEquals(new Cfg2d(1, 1, 1, 1, 0, 0, 0, 0), get[Conv2D](res, "c").cfg)
    }

  @Test def stridedConvWithoutPaddingGetsNoPad(): Unit =
    // Without padding only the slice c_is is inserted and c_isp does not appear.
    assertEquals(List("p", "c_is", "c", "c_out0"), ids(Conv2dStrideReplacer().replace(chain(p, conv(p, k(1, 2)))())))

  @Test def globalMaxPoolBecomesReduceMax(): Unit = {
    // mp(4) matches the placeholder's full 4x4 extent and becomes a ReduceMax over axes 0 and 1
    // with a 1x1x3 output; mp(2) does not, and its links stay unchanged.
    def mp(n: Int) = chain(p, new MaxPool("mp", k(n), HWC, in(p), info()))()
    val rm = get[ReduceMax](MaxPoolToReduceMaxReplacer().replace(mp(4)), "mp")
    assertEquals((List(0, 1), sh(1, 1, 3)), (rm.axes, rm.outShape))
    assertEquals(links(mp(2)), links(MaxPoolToReduceMaxReplacer().replace(mp(2))))
  }

  @Test def upSamplingBecomesBilinearResize(): Unit = {
    val res = UpSampling2DReplacer().replace(chain(p, new UpSampling2D("up", (8, 8), HWC, in(p), info()))())
    val rs = get[Resize](res, "up")
    assertEquals((ResizeMethods.bilinear, sh(8, 8, 3)), (rs.method, rs.outShape))
    // With nothing left to replace, replace returns the very same net object.
    assertSame(res, UpSampling2DReplacer().replace(res))
  }

  @Test def axis0ConcatOfChannelsHeightWidthBecomesConcatHwcOnAxis2(): Unit = {
    // Input a carries CHANNELS, HEIGHT, WIDTH semantics on its output, and these let the replacer
    // treat axis 0 as the channel axis.
    val chw = IndexedSeq(TensorOutInfo(q8, Semantics.of(CHANNELS, HEIGHT, WIDTH)))
    val a = new Placeholder("a", None, CHW, 0, sh(3, 4, 4), FeSerializationInfo.empty, IndexedSeq(), chw)
    val b = ph("b", 3, 4, 4)
    val cc = new Concat("cc", 0, in(a, b), info())
    val res = HwcConcatReplacer().replace(chain(a, cc)(e(b, cc, 1)))
    // Concat cc becomes cc-hwc and keeps the input order on ports 0 and 1; axis 0 in CHW terms
    // becomes axis 2.
    assertEquals(List("a->cc-hwc:0", "b->cc-hwc:1", "cc-hwc->cc_out0:0"), links(res).sorted)
    assertEquals(2, get[ConcatHwc](res, "cc-hwc").axis)
    // The semantics of input 0 decide: b has none, so the Concat stays.
    val cc2 = new Concat("cc", 0, in(b, a), info())
    val n = chain(b, cc2)(e(a, cc2, 1))
    assertEquals(links(n), links(HwcConcatReplacer().replace(n)))
  }
}
