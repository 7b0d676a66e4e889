package altair.dnn.convert.main

import altair.dnn.common.model.layers.Relu
import altair.dnn.convert.net.replace.ReplacerTestNets._
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class SemanticsValidatorTest {
  @Test def theNetIsReturnedUnchanged(): Unit = {
    val p = ph("p", 4, 3)
    val n = chain(p, new Relu("r", in(p), info()))()
    assertSame(n, SemanticsValidator().replace(n))
  }
}
