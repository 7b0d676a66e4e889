/*
 * Checks that BatchAxisRemoverReplacer drops a leading batch axis of 1 from the placeholder and
 * from the input shape of the Reshape after it. The Reshape's output shape and all links are kept,
 * and a net without that axis is left untouched.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.tensor.ShapeScala
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import altair.dnn.convert.TestNets._

class BatchAxisRemoverReplacerTest {
  private def flattened(p: Placeholder) = {
    val r = new Reshape("r", ShapeScala(Seq(32)), in(p), info())
    chain(p, r, new Relu("relu", in(r), info()))()
  }

  @Test def batchAxisIsDroppedFromTheInputAndTheLayerAfterIt(): Unit = {
    val res = BatchAxisRemoverReplacer().replace(flattened(ph("p", 1, 4, 4, 2)))
    assertEquals((sh(4, 4, 2), sh(4, 4, 2), sh(32)), (get[Placeholder](res, "p").shape, get[Reshape](res, "r").inputShape, get[Reshape](res, "r").outShape))
    assertEquals(List("p->r:0", "r->relu:0", "relu->relu_out0:0"), links(res))
    val plain = flattened(ph("p", 4, 4, 2))
    assertEquals(links(plain), links(BatchAxisRemoverReplacer().replace(plain)))
  }
}
