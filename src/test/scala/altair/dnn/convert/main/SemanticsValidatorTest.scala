/*
 * Checks that SemanticsValidator reports a conv whose filter Const declares another layout than
 * the conv reads. It does this by capturing what the Logger writes to standard error at debug
 * level.
 */
package altair.dnn.convert.main

import altair.dnn.common.loader.PlainTensor
import altair.dnn.common.model.layers.{Const, Conv2D}
import altair.dnn.common.tensor.{Tensor, TensorOutInfo}
import altair.dnn.convert.TestNets._
import message.Severity
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.DataFormat.HWC
import uni_extensions.common.FeSemantic.{HEIGHT, IN_CHANNELS, OUT_CHANNELS, Semantics, WIDTH}
import uni_extensions.logging.LoggingKt.Logger

import java.io.{ByteArrayOutputStream, PrintStream}

class SemanticsValidatorTest {
  /** What the validator logs at debug level for x -> conv (default filter layout) fed by filters declared in `layout`. */
  private def debugLog(layout: Semantics): String = {
    val x = ph("x", 2, 2, 1)
    // The Const's output info carries the layout under test, which is what the validator compares
    // with the conv's filter layout.
    val w = Const("w", PlainTensor(Tensor(IndexedSeq(1f), sh(1, 1, 1, 1), q8)), sh(1, 1, 1, 1), q8, IndexedSeq(TensorOutInfo(q8, layout)), None)
    val c = Conv2D("c", 1, k(1), HWC, Conv2D.defaultFilterLayout(HWC), in(x, w), info())
    val (log, stderr) = (new ByteArrayOutputStream, System.err)
    // The Logger writes to System.err, so swapping in a buffer stream captures the message.
    System.setErr(new PrintStream(log))
    Logger.setLevel(Severity.DEBUG)
    try SemanticsValidator().replace(chain(x, c)(e(w, c, 1)))
    finally { System.setErr(stderr); Logger.setLevel(Severity.INFO) }
    log.toString
  }

  @Test def warnsOfFiltersDeclaredInAnotherLayoutThanTheConvReads(): Unit = {
    val warning = debugLog(Semantics.of(OUT_CHANNELS, IN_CHANNELS, HEIGHT, WIDTH))
    assertTrue(warning.contains("by layer: [c] But instead got: (Semantics(OUT_CHANNELS, IN_CHANNELS, HEIGHT, WIDTH)) from layer: [Const(w)]"), warning)
    // When the filter layout matches, nothing at all is logged.
    assertEquals("", debugLog(Conv2D.defaultFilterLayout(HWC)))
  }
}
