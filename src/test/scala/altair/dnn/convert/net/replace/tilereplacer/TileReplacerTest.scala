package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.errors.DnnMessageException
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.convert.TestNets._
import conversion.TilingConfig
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.DataFormat.HWC
import uni_extensions.common.FeSemantic.Semantics

class TileReplacerTest {
  private val p = ph("p", 8, 8, 3)
  private def conv(id: String, from: Layer, s: Int, extra: Layer*) =
    Conv2D(id, 1, k(3, s, 1), HWC, Semantics.of(), in(from +: extra: _*), info())
  private val w = const("w", 3, 3, 3, 3)
  private val c1 = conv("c1", p, 1)
  private val c2 = conv("c2", c1, 1, w)
  private val c3 = conv("c3", c2, 2)
  private val n = chain(p, c1, c2, c3)(e(w, c2, 1))
  private def tile(start: String, count: Int, axis: Short = 0) = TileReplacer(new TilingConfig(start, "c3", count, axis)).replace(n)
  /** The Concat under end's id has end's shape, and each edge joins an output to an input described alike. */
  private def shapesMeet(res: LayerNet, end: Layer) = assertTrue(get[Concat](res, end.id()).outShape == end.outShape &&
    res.layerGraph.edges().forall { case x: LayerEdge => x.layerSourceOut.tensorDesc == x.layerTargetIn.tensorDesc })

  @Test def convChainIsSplitIntoTilesThatCoverTheInputAndAreJoinedBack(): Unit =
    for ((count, axis) <- List((2, 0), (3, 1))) {
      val res = tile("c1", count, axis.toShort)
      val slices = layers(res).collect { case s: StrideSlice => s }
      // Along height (2 tiles) and width (3): neighbouring tiles overlap by the halo the 3x3 windows
      // need and together cover all 8 rows or columns (the ends are exclusive).
      val spans = slices.map(s => (s.begins(axis), s.ends(axis)))
      assertEquals((count, 0, 8), (spans.size, spans.head._1, spans.last._2))
      assertTrue(spans.zip(spans.tail).forall { case (a, b) => a._1 <= b._1 && b._1 <= a._2 })
      assertEquals(slices.map(s => s.outShape(axis)), layers(res).collect { case c: Conv2D if c.id().startsWith("c1_t") => c.inputShape(axis) })
      // Copy t of each conv gives its share of the output; the Concat under c3's id restores the shape.
      val cc = get[Concat](res, "c3")
      assertEquals((axis.toInt, c3.outShape), (cc.axis, cc.outShape))
      assertEquals(c3.outShape(axis), layers(res).collect { case c: Conv2D if c.id().startsWith("c3_t") => c.outShape(axis) }.sum)
      assertTrue(List("w->c2_t0:1", s"c3_t${count - 1}->c3:${count - 1}", "c3->c3_out0:0").forall(links(res).contains))
    }

  @Test def consumerNeedingLessThanASharedTileReadsACropOfIt(): Unit = {
    val a = new Relu("a", in(p), info())
    val b = conv("b", a, 1)
    val d = new Add("d", in(b, a), info())
    val res = TileReplacer(new TilingConfig("a", "d", 2, 0)).replace(chain(p, a, b, d)(e(a, d, 1)))
    // a's tiles are widened by one row for the conv; the add takes only its own rows of them.
    val crops = List(0, 1).map(t => get[StrideSlice](res, s"d_t${t}_crop1"))
    assertEquals(List((0, 4), (1, 5)), crops.map(c => (c.begins.head, c.ends.head)))
    assertTrue(List("a_t1->d_t1_crop1:0", "d_t1_crop1->d_t1:1", "b_t1->d_t1:0").forall(links(res).contains))
    assertEquals(d.outShape, get[Concat](res, "d").outShape)
  }

  @Test def startConvRebuiltByThePadFixIsTiled(): Unit = {
    val pad = new Pad("pad", List(0, 1, 0, 0, 0, 0), 0.0, in(p), info())
    val c = Conv2D("c", 1, k(3), HWC, Semantics.of(), in(pad), info())
    val r = new Relu("r", in(c), info())
    val res = TileReplacer(new TilingConfig("c", "r", 2, 0)).replace(chain(p, pad, c, r)())
    assertTrue(List("pad_btr->Adapted_slice_c_in0_t1:0", "c_t1->r_t1:0", "r->r_out0:0").forall(links(res).contains))
    assertEquals(r.outShape, get[Concat](res, "r").outShape)
  }

  @Test def padInsideTheRegionKeepsOnlyThePadsAtEachTilesBorder(): Unit = {
    val pad = new Pad("pad", List(1, 1, 1, 1, 0, 0), 0.0, in(c1), info())
    val c = Conv2D("c", 1, k(3), HWC, Semantics.of(), in(pad, w), info())
    val res = TileReplacer(new TilingConfig("c1", "c", 3, 0)).replace(chain(p, c1, pad, c)(e(w, c, 1)))
    // Along the height the first copy keeps the leading pad, the last the trailing one.
    val pads = List(0, 1, 2).map(t => get[Pad](res, s"pad_t$t").padsList.take(2))
    assertEquals(List(List(1, 0), List(0, 0), List(0, 1)), pads)
    shapesMeet(res, c)
  }

  @Test def padStartRenamedByThePadFixIsTiled(): Unit = {
    val pad = new Pad("pad", List(1, 1, 1, 1, 0, 0), 0.0, in(p), info())
    val c = Conv2D("c", 1, k(3, 2), HWC, Semantics.of(), in(pad, w), info())
    val res = TileReplacer(new TilingConfig("pad", "c", 2, 1)).replace(chain(p, pad, c)(e(w, c, 1)))
    // The pad fix renamed the pad; along the width only the first copy pads (the conv never reads the trailing pad).
    assertEquals(List(List(1, 0), List(0, 0)), List(0, 1).map(t => get[Pad](res, s"pad_btr_t$t").padsList.slice(2, 4)))
    shapesMeet(res, c)
  }

  @Test def badTilingParamsAreReported(): Unit = {
    def message(f: => Any) = assertThrows(classOf[DnnMessageException], () => f).getMessage
    assertEquals("Couldn't find tile start layer with id nope", message(tile("nope", 2)))
    assertTrue(message(tile("c1", 5)).startsWith("Tile count 5 must be between 2"))
    assertSame(n, TileReplacer().replace(n))
  }
}
