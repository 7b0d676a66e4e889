/*
 * Exercises the replacers that rewrite activation patterns in a layer net: a sigmoid multiplied by
 * its input, chained Relu and ReluX layers, Identity layers, and Sqrt outputs. Each test builds a
 * small chain with the TestNets helpers, runs replace and compares layer ids, kinds or link
 * strings. An unchanged link list means the pattern was left alone.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerEdge
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import altair.dnn.convert.TestNets._

class ActivationReplacersTest {
  private val p = ph("p", 4, 3)

  @Test def sigmoidTimesItsInputBecomesSwish(): Unit = {
    val s = new Sigmoid("s", in(p), info())
    val m = new Mul("m", in(s, p), info())
    assertEquals(List("p", "m_smr", "m_out0"), ids(SigmoidMulReplacer().replace(chain(p, s, m)(e(p, m, 1)))))
    // When the sigmoid's output also feeds its own sink, the pattern is not replaced and the links
    // stay as they were.
    val shared = chain(p, s, m)(e(p, m, 1), e(s, sink(s)))
    assertEquals(links(shared), links(SigmoidMulReplacer().replace(shared)))
  }

  @Test def reluChainsMergeIntoOneReluXWithTheTightestBound(): Unit = {
    val a = new Relu("a", in(p), info(qt(signed = false)))
    val b = new ReluX("b", 6f, in(a), info())
    val c = new ReluX("c", 4f, in(b), info(qt(signed = false)))
    val res = ReluMergerReplacer().replace(chain(p, a, b, c)())
    // Three activations collapse through two merges, each adding a _merged suffix to the surviving
    // id.
    assertEquals(List("p", "a_merged_merged", "c_out0"), ids(res))
    val merged = get[ReluX](res, "a_merged_merged")
    assertEquals(4f, merged.x)
    assertTrue(merged.outTensorDesc.qtype.isSigned())
    val relu2 = new Relu("relu2", in(a), info())
    // A Relu with the default qtype following the unsigned one still merges, leaving a single Relu
    // between placeholder and output.
    assertEquals(List("Placeholder", "Relu", "Output"), kinds(ReluMergerReplacer().replace(chain(p, a, relu2)())))
  }

  @Test def reluMergerKeepsActivationsOfDifferentScales(): Unit = {
    val a = new Relu("a", in(p), info())
    val n = chain(p, a, new Relu("b", in(a), info(qt(ml = 2f))))()
    // b's output ml of 2 differs from a's, so the two Relus are not merged.
    assertEquals(links(n), links(ReluMergerReplacer().replace(n)))
  }

  @Test def identityIsDroppedOrBecomesACastForAnotherQtype(): Unit = {
    val relu = new Relu("relu", in(p), info())
    val same = new Identity("i", in(relu), info())
    assertEquals(List("p", "relu", "i_out0"), ids(IdentityRemovalReplacer().replace(chain(p, relu, same)())))
    val other = new Identity("i", in(relu), info(qt(ml = 2f)))
    val res = IdentityRemovalReplacer().replace(chain(p, relu, other)())
    assertEquals(List("p", "relu", "i_irr", "i_out0"), ids(res))
    assertEquals(qt(ml = 2f), get[Cast](res, "i_irr").outTensorDesc.qtype)
  }

  @Test def castReadsTheOutputThatFedTheIdentity(): Unit = {
    val sp = new Split("sp", 1, List(1, 2), in(p), info())
    val i = new Identity("i", IndexedSeq(sp.outputs(1).tensorDesc), info(qt(ml = 2f)))
    val res = IdentityRemovalReplacer().replace(net(e(p, sp), new LayerEdge(sp.outputs(1), i.input), e(i, sink(i)), e(sp, sink(sp))))
    assertEquals(sh(4, 2), get[Cast](res, "i_irr").outShape)
  }

  @Test def sqrtOutputsBecomeUnsigned(): Unit = {
    val res = OutputSignedQtypeReplacer().replace(chain(p, new Sqrt("sq", in(p), info()))())
    assertEquals(qt(signed = false), get[Sqrt](res, "sq").outTensorDesc.qtype)
    // A second run returns the very same net instance, because the Sqrt is already unsigned.
    assertSame(res, OutputSignedQtypeReplacer().replace(res))
  }
}
