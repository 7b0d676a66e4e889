package altair.dnn.convert.main

import altair.dnn.convert.TestNets.convNet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FlnNetValidatorTest {
  // Placeholder -> Conv2D (3x3 filters from a Const) -> Relu -> Output, one Fln per layer.
  @Test def eightBitEdgesPass(): Unit = FlnNetValidator(convNet(8)).validate

  @Test def aSixteenBitEdgeFailsNamingItsSourceFln(): Unit = {
    val e = assertThrows(classOf[IllegalArgumentException], () => FlnNetValidator(convNet(16)).validate)
    assertTrue(e.getMessage.contains("SingletonFln(in)"), e.getMessage)
    assertFalse(e.getMessage.contains("SingletonFln(conv)"), e.getMessage)
  }
}
