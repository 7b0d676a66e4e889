/*
 * Tests constant quantization on a conv, add, add chain. ConstsQuantization turns float consts
 * into quantized ones using the rule of the input they feed: conv weights per output channel at 8
 * bits, the bias at 16 bits, and the add operand unsigned at 8 bits. A second run leaves them
 * unchanged. SplitConstsWithMultipleQuantRules copies a const whose consumers need different
 * rules, which ConstsQuantization needs first. QuantizationValidator returns a good net as is, or
 * writes one dump and throws a message listing every unquantized or badly shaped output.
 */
package altair.dnn.convert.net.replace.quantization

import java.io.File
import java.nio.file.Path

import altair.dnn.common.errors.DnnMessageException
import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerNet
import altair.dnn.convert.TestNets._
import conversion.LayerReplacersCfg
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import uni_extensions.common.Xtype

class QuantizationTest {
  private val x = ph("x", 2, 2, 2)
  private def float(id: String, d: Int*)(data: Float*) = constOf(id, sh(d: _*), data, Xtype.FLOAT)
  /**
   * The 1x1x2x2 weight, row-major, holds 1 and 3 on the last-axis channel 0 and -2 and 4 on
   * channel 1.
   */
  private val w = float("w", 1, 1, 2, 2)(1, -2, 3, 4)

  /** x -> conv (w, b) -> add (v) -> add2 (v2) -> an Output. */
  private def convAdds(b: Const, v: Const, v2: Const): LayerNet = {
    val c = conv2d("c", x, w, b, k(1))
    val add = new Add("add", in(c, v), info())
    val add2 = new Add("add2", in(add, v2), info())
    convChain(x, c, w, b, add, add2)(e(v, add, 1), e(v2, add2, 1))
  }
  /**
   * Pairs a const's qtype with its data so that each expectation checks both at once.
   */
  private def q(res: LayerNet, id: String) = (get[Const](res, id).qtype, get[Const](res, id).tensor.data)

  @Test def floatConstsAreQuantizedByTheRuleOfTheirConsumer(): Unit = {
    val v = float("v", 2)(0.3f, 0.6f)
    val res = ConstsQuantization().replace(convAdds(float("b", 2)(0.5f, -1), v, v))
    // Per-channel ml is the largest magnitude: (3, 4) on axis 3. The values fit x/ml*128 rounded
    // and clipped to 127: 1/3*128 = 42.7 gives 43, -2/4*128 = -64, and 3/3 and 4/4 both clip to
    // 127.
    assertEquals((QtypeScala.xtype(true, IndexedSeq(3f, 4f), 3, 8), Seq(43f, -64f, 127f, 127f)), q(res, "w"))
    // The bias takes 16 bits, with ml (0.5, 1): 0.5/0.5*32768 clips to 32767, and -1/1*32768 =
    // -32768.
    assertEquals((QtypeScala.xtype(true, IndexedSeq(0.5f, 1f), 0, 16), Seq(32767f, -32768f)), q(res, "b"))
    // The add operand is unsigned with the single ml value 1: 0.3*256 = 76.8 gives 77, and 0.6*256
    // = 153.6 gives 154.
    assertEquals((QtypeScala.xtype(false, IndexedSeq(1f), -1, 8), Seq(77f, 154f)), q(res, "v"))
    // Re-running on an already quantized net must not quantize w again.
    assertEquals(q(res, "w"), q(ConstsQuantization().replace(res), "w"))
  }

  @Test def constSharedByConsumersWithOtherRulesIsSplitBeforeQuantizing(): Unit = {
    val s = float("s", 2)(1, 2)
    // s is both conv's bias and add's operand, two consumers with different rules.
    val shared = convAdds(s, s, float("v2", 2)(1, 1))
    // Without the split, one const would need two rules, and ConstsQuantization fails with an
    // AssertionError.
    assertThrows(classOf[AssertionError], () => ConstsQuantization().replace(shared))
    val split = SplitConstsWithMultipleQuantRules().replace(shared)
    // links gives "source->target:inputIndex". The original s stays on conv input 2, and the copy
    // s_0 takes add's input 1.
    assertEquals(Set("s->c:2", "s_0->add:1"), links(split).filter(_.startsWith("s")).toSet)
    val res = ConstsQuantization().replace(split)
    // Each copy then gets its own consumer's width: 16 bits for the bias and 8 bits for the add
    // operand.
    assertEquals((16, 8), (get[Const](res, "s").qtype.nbits, get[Const](res, "s_0").qtype.nbits))
    // Here s feeds only the two adds, which share one rule, so the split must leave every link
    // unchanged.
    val sameRule = convAdds(const("b", 2), s, s)
    assertEquals(links(sameRule).toSet, links(SplitConstsWithMultipleQuantRules().replace(sameRule)).toSet)
  }

  @Test def validatorReportsEveryBadOutputAfterDumpingTheNet(@TempDir dir: Path): Unit = {
    // Only createGraphVis varies. outputDir points at the JUnit temp dir so that the dumped files
    // can be counted.
    def cfg(vis: Boolean) = new LayerReplacersCfg {
      def createGraphVis: Boolean = vis
      def outputDir: File = dir.toFile
      def outputSuffix: String = "_t"
    }
    val good = chain(x, new Relu("r", in(x), info()))()
    assertSame(good, QuantizationValidator(cfg(true)).execute(good))
    // A valid net is returned as the same object, and nothing is dumped.
    assertEquals(0, dir.toFile.list().length)
    val perAxis = QtypeScala.xtype(true, IndexedSeq(1f, 2f, 3f), 2, 8)
    // r keeps a float output, and r2's per-axis qtype carries three ml values, a count the 2x2x2
    // shape does not fit.
    val bad = chain(x, new Relu("r", in(x), info(Xtype.FLOAT)), new Relu("r2", in(x), info(perAxis)))()
    val ex = assertThrows(classOf[DnnMessageException], () => QuantizationValidator(cfg(true)).execute(bad))
    // Both faults appear in one message, one per line in layer order, so the validator does not
    // stop at the first bad output.
    assertTrue(ex.getMessage.contains("r of Relu(r) is not quantized\nr2 of Relu(r2) has 3 ml values for shape"), ex.getMessage)
    // The failing net was dumped exactly once before the exception was thrown.
    assertEquals(1, dir.toFile.list().length)
  }
}
