/*
 * Exercises replacers that remove, merge or move Reshape-like layers. These include ExpandDims to
 * Reshape, Reshape and Squeeze pairs, cancelling or no-op reshapes, two reshapes merged into one,
 * an elementwise layer moved ahead of a reshape, and BroadcastTo given a rank-raising reshape.
 * Most tests build a placeholder -> reshape chain on a 4x3 input and check ids or edge strings. A
 * shape-preserving pair whose layers also feed another consumer must be left alone. Edge strings
 * show which port each layer lands on.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.tensor.ShapeScala
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import altair.dnn.convert.TestNets._

class ReshapeReplacersTest {
  private val p = ph("p", 4, 3)
  /**
   * Builds a Reshape of one layer to the listed dimensions.
   */
  private def reshape(id: String, from: Layer, d: Int*) = new Reshape(id, ShapeScala(d), in(from), info())
  private def relu(from: Layer) = new Relu("relu", in(from), info())

  @Test def reshapeRemoverTurnsExpandDimsIntoAReshapeThatTheSqueezeCancels(): Unit = {
    val ed = new ExpandDims("ed", 0, in(p), info())
    // The ExpandDims becomes ed_reshaped, and the sink keeps the ExpandDims id in ed_out0.
    assertEquals(List("p", "ed_reshaped", "ed_out0"), ids(ExpandDimsToReshapeReplacer().replace(chain(p, ed)())))
    val sq = new Squeeze("sq", List(0), in(ed), info())
    // ExpandDims at axis 0 followed by Squeeze of axis 0 restores 4x3, so both go and p feeds
    // relu.
    assertEquals(List("p", "relu", "relu_out0"), ids(ReshapeRemoverReplacers().replace(chain(p, ed, sq, relu(sq))())))
  }

  @Test def reshapeSqueezeFinderKeepsAPairThatDoesNotRestoreTheShape(): Unit = {
    val r = reshape("r", p, 1, 12)
    val sq = new Squeeze("sq", Nil, in(r), info())
    val n = chain(p, r, sq, relu(sq))()
    // 4x3 reshaped to 1x12 and squeezed gives 12, not 4x3, so the pair stays.
    assertEquals(links(n), links(ReshapeSqueezeFinderReplacer().replace(n)))
  }

  @Test def reshapeSqueezeFinderKeepsAPairThatAlsoFeedsOtherLayers(): Unit = {
    val r = reshape("r", p, 1, 4, 3)
    val sq = new Squeeze("sq", List(0), in(r), info())
    // One net adds a sink on r and the other on sq; in both the pair stays.
    for (shared <- List(chain(p, r, sq, relu(sq))(e(r, sink(r))), chain(p, r, sq, relu(sq))(e(sq, sink(sq)))))
      assertEquals(links(shared), links(ReshapeSqueezeFinderReplacer().replace(shared)))
  }

  @Test def reshapeFinderKeepsACancellingPairWhoseFirstReshapeFeedsAnotherLayer(): Unit = {
    val r1 = reshape("r1", p, 1, 4, 3)
    val r2 = reshape("r2", r1, 4, 3)
    // r1 and r2 cancel (4x3 to 1x4x3 and back), but the sink on r1 keeps them.
    val n = chain(p, r1, r2, relu(r2))(e(r1, sink(r1)))
    assertEquals(links(n), links(ReshapeFinderReplacer().replace(n)))
  }

  @Test def reshapeFinderRemovesReshapesThatChangeNothing(): Unit = {
    val r1 = reshape("r1", p, 12)
    val r2 = reshape("r2", r1, 4, 3)
    // 4x3 flattened to 12 and restored to 4x3 collapses into the single layer r1_eliminator.
    assertEquals(List("p", "r1_eliminator", "relu", "relu_out0"), ids(ReshapeFinderReplacer().replace(chain(p, r1, r2, relu(r2))())))
    val same = reshape("same", p, 4, 3)
    // A reshape to the shape it already has is removed outright.
    assertEquals(List("p", "relu", "relu_out0"), ids(ReshapeFinderReplacer().replace(chain(p, same, relu(same))())))
    // A lone flattening reshape changes the shape, so it stays.
    val n = chain(p, r1, relu(r1))()
    assertEquals(links(n), links(ReshapeFinderReplacer().replace(n)))
  }

  @Test def reshapeSequenceSquasherMergesOrDropsTwoReshapes(): Unit = {
    val r1 = reshape("r1", p, 12)
    val r2 = reshape("r2", r1, 2, 6)
    // 4x3 to 12 to 2x6 merges into one reshape that keeps id r2 and reads 4x3 directly.
    val merged = ReshapeSequenceSquasherReplacer().replace(chain(p, r1, r2, relu(r2))())
    assertEquals(List("p", "r2", "relu", "relu_out0"), ids(merged))
    assertEquals(sh(4, 3), get[Reshape](merged, "r2").inputShape)
    val back = reshape("back", r1, 4, 3)
    // 4x3 to 12 and back to 4x3 cancels, so both reshapes go.
    assertEquals(List("p", "relu", "relu_out0"), ids(ReshapeSequenceSquasherReplacer().replace(chain(p, r1, back, relu(back))())))
    val add = new Add("add", in(r2, r2), info())
    // r2 feeds both ports of add, so it has two out-edges, and the squasher throws.
    val twice = chain(p, r1, r2, add)(e(r2, add, 1))
    val ex = assertThrows(classOf[RuntimeException], () => ReshapeSequenceSquasherReplacer().replace(twice))
    assertTrue(ex.getMessage.startsWith("expected a single edge"))
  }

  @Test def reshapeElementwiseMovesTheElementwiseLayerBeforeTheReshape(): Unit = {
    val r1 = reshape("r1", p, 12)
    val c = const("c", 1)
    val mul = new Mul("mul", in(r1, c), info())
    val r2 = reshape("r2", mul, 2, 6)
    val res = ReshapeElementwiseReplacer().replace(chain(p, r1, mul, r2)(e(c, mul, 1)))
    // Mul now reads p on port 0, and its output passes through r1 and then r2.
    assertEquals(Set("p->mul:0", "c->mul:1", "mul->r1:0", "r1->r2:0", "r2->r2_out0:0"), links(res).toSet)
    // Mul now computes on 4x3 instead of 12.
    assertEquals(sh(4, 3), get[Mul](res, "mul").outShape)
    // A second consumer on r1 blocks the move.
    val shared = chain(p, r1, mul, r2)(e(c, mul, 1), e(r1, sink(r1)))
    assertEquals(links(shared), links(ReshapeElementwiseReplacer().replace(shared)))
  }

  @Test def reshapeElementwiseFeedsTheSlotsTheFirstReshapeFed(): Unit = {
    val (r1, c) = (reshape("r1", p, 12), const("c", 1))
    val mul = new Mul("mul", in(c, r1), info())
    val res = ReshapeElementwiseReplacer().replace(chain(c, mul, reshape("r2", mul, 2, 6))(e(p, r1), e(r1, mul, 1)))
    // r1 fed port 1, so after the move p takes port 1 while the const stays on port 0, and the
    // input shapes become (1) and (4,3).
    assertEquals(Set("c->mul:0", "p->mul:1", "mul->r1:0", "r1->r2:0", "r2->r2_out0:0"), links(res).toSet)
    assertEquals(IndexedSeq(sh(1), sh(4, 3)), get[Mul](res, "mul").inShapes)
    val square = new Mul("mul", in(r1, r1), info())
    val res2 = ReshapeElementwiseReplacer().replace(chain(p, r1, square, reshape("r2", square, 2, 6))(e(r1, square, 1)))
    // r1 fed both ports of the square, so after the move p feeds both.
    assertEquals(Set("p->mul:0", "p->mul:1", "mul->r1:0", "r1->r2:0", "r2->r2_out0:0"), links(res2).toSet)
  }

  @Test def broadcastToGetsAReshapeForTheRankItAdds(): Unit = {
    val q = ph("q", 3, 4)
    val bt = new BroadcastTo("bt", sh(2, 3, 4), in(q), info())
    // Broadcasting 3x4 to 2x3x4 adds a rank, so bt_r first reshapes to 1x3x4.
    val res = BroadcastToReshapeReplacer().replace(chain(q, bt)())
    assertEquals(List("q", "bt_r", "bt", "bt_out0"), ids(res))
    assertEquals(sh(1, 3, 4), get[Reshape](res, "bt_r").outShape)
    val rankOnly = new BroadcastTo("bt", sh(1, 3, 4), in(q), info())
    // A target of 1x3x4 only adds the rank, so the BroadcastTo is dropped and bt_r remains alone.
    assertEquals(List("q", "bt_r", "bt_out0"), ids(BroadcastToReshapeReplacer().replace(chain(q, rankOnly)())))
  }
}
