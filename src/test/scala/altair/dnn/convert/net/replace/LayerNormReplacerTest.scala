/*
 * Exercises LayerNormReplacer. It turns a LayerNorm over several axes into transpose and reshape
 * layers around a LayerNorm over a single axis. Beta and gamma are reshaped to fit it. The feed
 * helper finds the Const wired into a given port of the inner LayerNorm ln_lnr by reading the edge
 * strings. A second test covers a missing gamma, a scalar beta, and a beta whose length fits
 * neither rule.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.errors.DnnMessageException
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerNet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import altair.dnn.convert.TestNets._

class LayerNormReplacerTest {
  /** The const feeding input i of the single-axis LayerNorm. */
  private def feed(n: LayerNet, i: Int) = get[Const](n, links(n).find(_.endsWith(s"->ln_lnr:$i")).get.takeWhile(_ != '-'))

  @Test def layerNormOverSeveralAxesBecomesTransposeReshapeAndLastAxisLayerNorm(): Unit = {
    val (x, bt, g) = (ph("x", 2, 3, 4), const("bt", 12), const("g", 3, 4))
    // Normalizes over axes 1 and 2 of the 2x3x4 input, whose 3*4 = 12 trailing values become one
    // axis.
    val ln = new LayerNorm("ln", List(1, 2), true, true, in(x, bt, g), info())
    val res = LayerNormReplacer().replace(chain(x, ln)(e(bt, ln, 1), e(g, ln, 2)))
    assertEquals(List("x", "ln_lnti", "ln_lnrein", "ln_lnr", "ln_lnreout", "ln_lnto", "ln_out0"), ids(res).filterNot(_.contains("_ca")))
    // The inner LayerNorm works on axis 1 of a 2x12 input, with beta and gamma both 1x12.
    assertEquals((List(1), IndexedSeq(sh(2, 12), sh(1, 12), sh(1, 12))), (get[LayerNorm](res, "ln_lnr").dims, get[LayerNorm](res, "ln_lnr").inShapes))
    // Beta (12 values) and gamma (3x4) both arrive as 1x12 Consts with values 0..11 in order and
    // ml axis 1.
    for (i <- 1 to 2) assertEquals((sh(1, 12), Seq.tabulate(12)(_.toFloat), 1), (feed(res, i).shape, feed(res, i).tensor.data, feed(res, i).qtype.mlAxis))
    assertEquals(sh(2, 3, 4), get[Transpose](res, "ln_lnto").outShape)
  }

  @Test def missingGammaIsOnesAndAScalarBetaIsRepeatedButOtherLengthsFail(): Unit = {
    val x = ph("x", 2, 4)
    def norm(bt: Const) = {
      // Only port 1 is wired, so the replacer has to supply gamma itself.
      val ln = new LayerNorm("ln", List(1), false, true, in(x, bt, bt), info())
      LayerNormReplacer().replace(chain(x, ln)(e(bt, ln, 1)))
    }
    val res = norm(constOf("bt", sh(1), Seq(0.5f)))
    // Gamma becomes four ones, and the single beta 0.5 is repeated to the axis length of 4.
    assertEquals((Seq.fill(4)(1f), Seq.fill(4)(0.5f)), (feed(res, 2).tensor.data, feed(res, 1).tensor.data))
    // A beta of 3 elements equals neither 1 nor the axis length 4.
    val ex = assertThrows(classOf[DnnMessageException], () => norm(const("bt", 3)))
    assertTrue(ex.getMessage.contains("shape has to be 1 or same as axis length"))
  }
}
