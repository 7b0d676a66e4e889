/*
 * Tests the replacers that fold a Mul by a const followed by an Add of a const into one BatchNorm,
 * and that reshape a BatchNorm's consts to the rank of its input. Nets come from mulAdd, which
 * wires p and const a into mul and const b into add.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import altair.dnn.convert.TestNets._

class BatchNormReplacersTest {
  private val p = ph("p", 2, 2, 3)
  /**
   * Holds three mls, one for each element of the length-3 consts it is given to.
   */
  private val perElem = QtypeScala.xtype(true, IndexedSeq(1f, 2f, 3f), 0, 8)

  private def mulAdd(a: Const, b: Const, mulShared: Boolean = false) = {
    val mul = new Mul("mul", in(p, a), info())
    val add = new Add("add", in(mul, b), info())
    // Option.when adds a sink on mul only when mulShared is set, which gives mul a second
    // consumer.
    chain(p, mul, add)(List(e(a, mul, 1), e(b, add, 1)) ++ Option.when(mulShared)(e(mul, sink(mul))): _*)
  }

  @Test def mulAddBecomesBatchNormReadingTheConsts(): Unit = {
    val res = BatchNormReplacer().replace(mulAdd(constOf("a", sh(3), Seq(1, 2, 3), perElem), constOf("b", sh(3), Seq(4, 5, 6), perElem)))
    // The BatchNorm takes mul's id with a prefix and reads p, a and b on ports 0, 1 and 2.
    assertEquals(Set("p->BN_MUL_ADD_mul:0", "a->BN_MUL_ADD_mul:1", "b->BN_MUL_ADD_mul:2", "BN_MUL_ADD_mul->add_out0:0"), links(res).toSet)
    assertEquals(sh(2, 2, 3), get[BatchNorm](res, "BN_MUL_ADD_mul").outShape)
  }

  @Test def constsWithOneMlAreAdaptedToAnMlPerElement(): Unit = {
    val res = BatchNormReplacer().replace(mulAdd(const("a", 3), const("b", 1, 3)))
    assertEquals(List("Placeholder", "Const", "Const", "BatchNorm", "Output"), kinds(res))
    val List(a, b) = layers(res).collect { case c: Const => c }.sortBy(_.id())
    // Const a, built with a single ml, comes out with three equal mls on axis 0, while its data 0,
    // 1, 2 is unchanged.
    assertEquals((Seq(0f, 1f, 2f), IndexedSeq(1f, 1f, 1f), 0), (a.tensor.data, QtypeScala.scml(a.qtype), a.qtype.mlAxis))
    assertEquals((sh(1, 3), 1), (b.shape, b.qtype.mlAxis))
  }

  @Test def mulAddIsKeptWhenMulIsSharedOrTheDspCannotRunIt(): Unit = {
    val (a, b) = (const("a", 3), const("b", 3))
    // A shared mul, and a const a of shape (2, 2, 3) rather than one value per channel, both leave
    // the links unchanged.
    for (n <- List(mulAdd(a, b, mulShared = true), mulAdd(const("a", 2, 2, 3), b))) assertEquals(links(n), links(BatchNormReplacer().replace(n)))
  }

  @Test def batchNormConstsAreReshapedToTheInputRankOnItsAxis(): Unit = {
    val (a, b) = (const("a", 3), const("b", 1, 1, 3))
    val bn = new BatchNorm("bn", in(p, a, b), info())
    val res = BatchNormBroadcastingSupportReplacer().replace(chain(p, bn)(e(a, bn, 1), e(b, bn, 2)))
    val adapted = layers(res).collect { case c: Const if c.id() != "b" => c }.head
    assertEquals((sh(1, 1, 3), 2, Seq(0f, 1f, 2f)), (adapted.shape, adapted.qtype.mlAxis, adapted.tensor.data))
    assertTrue(links(res).contains("b->bn:2"))
    assertEquals(IndexedSeq(sh(2, 2, 3), sh(1, 1, 3), sh(1, 1, 3)), get[BatchNorm](res, "bn").inShapes)
  }
}
