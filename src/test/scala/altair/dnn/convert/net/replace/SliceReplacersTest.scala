/*
 * Exercises replacers that break slicing and padding layers into simpler ones. The cases are:
 * Split into one StrideSlice per output, a slice over two axes into two single-axis slices, and a
 * long slice into a 1d slice between reshapes. A pad over two axes becomes two single-axis pads.
 * Tests check ids, edge strings, begins, ends, strides and output shapes. They also check the
 * error text when a Split has no input edge.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerEdge
import helpers.Pad2dCfg
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import altair.dnn.convert.TestNets._

class SliceReplacersTest {
  private def slice(id: String, from: Layer, b: List[Int], e: List[Int], s: List[Int]) =
    // Builds a StrideSlice with no 2d padding and the given begins, ends and strides; the two
    // zeros are passed as they stand.
    StrideSlice(id, b, e, s, Pad2dCfg.NoPad, 0, 0, in(from), info())

  @Test def splitBecomesOneSlicePerOutput(): Unit = {
    val p = ph("p", 4, 6)
    // Splits the 6 columns along axis 1 into parts of 2 and 4; the two joined infos match the two
    // outputs.
    val s = new Split("s", 1, List(2, 4), in(p), info() ++ info())
    // Each output i of the split gets its own sink on its own port.
    val outs = List(0, 1).map(i => LayerEdge(s.outputs(i), sink(s, i).input))
    val res = SplitToSliceReplacer().replace(net(e(p, s) :: outs: _*))
    // The split is gone: ssts0 and ssts1 each slice p and feed that output's sink.
    assertEquals(Set("p->ssts0:0", "p->ssts1:0", "ssts0->s_out0:0", "ssts1->s_out1:0"), links(res).toSet)
    val second = get[StrideSlice](res, "ssts1")
    // The second part starts after the first two columns, begins (0,2) and ends (4,6), giving 4x4.
    assertEquals((List(0, 2), List(4, 6), sh(4, 4)), (second.begins, second.ends, second.outShape))
    // Only the output edges are given, so nothing feeds the split and the replacer throws.
    val ex = assertThrows(classOf[RuntimeException], () => SplitToSliceReplacer().replace(net(outs: _*)))
    assertEquals("expecting exactly one edge going into split s", ex.getMessage)
  }

  @Test def sliceOverTwoAxesBecomesTwo1dSlices(): Unit = {
    val p = ph("p", 4, 6)
    val res = SliceTo1dReplacer().replace(chain(p, slice("ss", p, List(1, 2), List(3, 6), List(1, 2)))())
    // The slice over rows 1..3 and columns 2..6 with step 2 becomes ss_dim_0 on axis 0 and then ss
    // on axis 1.
    assertEquals(List("p", "ss_dim_0", "ss", "ss_out0"), ids(res))
    // The first slice keeps rows 1 and 2 of all 6 columns.
    assertEquals(sh(2, 6), get[StrideSlice](res, "ss_dim_0").outShape)
    val last = get[StrideSlice](res, "ss")
    // The last slice only works on axis 1, so axis 0 gets begin 0 and stride 1; columns 2 and 4
    // remain, giving 2x2.
    assertEquals((List(0, 2), List(1, 2), sh(2, 2)), (last.begins, last.strides, last.outShape))
  }

  @Test def longSliceGoesThroughA1dSliceBetweenReshapes(): Unit = {
    def net1(n: Int) = { val p = ph("p", 1, n, 1); chain(p, slice("ss", p, List(0, 0, 0), List(1, n, 1), List(1, 2, 1)))() }
    // With 131072 on the middle axis the slice runs on a 1d reshape (ss_sssr), keeps every second
    // value, and is reshaped back (ss_sser).
    val res = StrideSliceSqueezeExpandReplacer().replace(net1(131072))
    assertEquals(List("p", "ss_sssr", "ss", "ss_sser", "ss_out0"), ids(res))
    val mid = get[StrideSlice](res, "ss")
    assertEquals((sh(131072), List(2), sh(65536)), (mid.inputShape, mid.strides, mid.outShape))
    // With only 8 on that axis, the links stay as they were.
    assertEquals(links(net1(8)), links(StrideSliceSqueezeExpandReplacer().replace(net1(8))))
  }

  @Test def padOverTwoAxesBecomesTwo1dPads(): Unit = {
    val p = ph("p", 4, 4, 3)
    // Pad (1,1),(2,2),(0,0) on 4x4x3 is applied one axis at a time.
    val res = PadTo1dReplacer().replace(chain(p, new Pad("pad", List(1, 1, 2, 2, 0, 0), 0.0, in(p), info()))())
    assertEquals(List("p", "pad_to1d_0", "pad_to1d_1", "pad_out0"), ids(res))
    assertEquals(sh(6, 4, 3), get[Pad](res, "pad_to1d_0").outShape)
    // pad_to1d_0 pads axis 0 to 6x4x3, and pad_to1d_1 pads axis 1 with list (0,0,2,2,0,0) to
    // 6x8x3.
    assertEquals((List(0, 0, 2, 2, 0, 0), sh(6, 8, 3)), (get[Pad](res, "pad_to1d_1").padsList, get[Pad](res, "pad_to1d_1").outShape))
  }
}
