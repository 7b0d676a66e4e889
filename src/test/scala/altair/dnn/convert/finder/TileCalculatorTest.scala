package altair.dnn.convert.finder

import altair.dnn.common.model.layers._
import altair.dnn.convert.TestNets._
import altair.graph.lib.graph.Node
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.DataFormat.HWC
import uni_extensions.common.FeSemantic.Semantics

class TileCalculatorTest {
  // p -> a -> b (3x3 conv) -> d (add) <- a: a feeds the conv and the add.
  private val p = ph("p", 4, 4, 3)
  private val a = new Relu("a", in(p), info())
  private val b = Conv2D("b", 1, k(3, pad = 1), HWC, Semantics.of(), in(a), info())
  private val d = new Add("d", in(b, a), info())
  private val g = chain(p, a, b, d)(e(a, d, 1)).layerGraph

  @Test def diamondIsSecludedAndItsSharedInputGetsTheWidestTiles(): Unit = {
    val region = SecludedSubGraph(g, Node(a), Node(d))
    assertTrue(region.validate.forall(_.ok))
    assertEquals(Set("a", "b", "d"), region.allNodes.map(_.t.id()))
    val history = TileCalculator(g, a, d, 2, 0).allBreakdownsByLayer
    def rows(to: String, x: altair.dnn.common.model.net.LayerEdge) =
      history(to).breakdownMap(x).elements.map(c => (c.index, c.begin(0), c.inclusiveEnd(0)))
    assertEquals(List((0, 0, 1), (1, 2, 3)), rows("d", e(b, d)))
    // The conv needs a row more on the inner side of each tile; the add's edge from a is widened to
    // the same span, so that a's tiles serve both consumers.
    assertEquals(List((0, 0, 2), (1, 1, 3)), rows("b", e(a, b)))
    assertEquals(rows("b", e(a, b)), rows("d", e(a, d, 1)))
    assertEquals(rows("b", e(a, b)), rows("a", e(p, a)))
  }

  @Test def regionWithAnOutsideConsumerIsNotSecluded(): Unit = {
    val x = new Relu("x", in(b), info())
    val region = SecludedSubGraph(chain(p, a, b, d)(e(a, d, 1), e(b, x), e(x, sink(x))).layerGraph, Node(a), Node(d))
    assertEquals(List("Not all children of b are in common node group"), region.validate.filterNot(_.ok).map(_.message).toList)
  }
}
