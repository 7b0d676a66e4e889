/*
 * Stand-in for the outside DNN model library (altair.dnn.common.util): the equality check of
 * RequireUtils, written from the converter's callers (net/replace/ConvGroupZipReplacer.scala,
 * net/replace/Conv2dTransposeToConv2dReplacer.scala).
 */
package altair.dnn.common.util

object RequireUtils {
  /** Throws IllegalArgumentException naming both sides when a != b; bName defaults to b's value. */
  def requireIntsEqual(a: Int, b: Int, aName: String, bName: String = ""): Unit = {
    val bDesc = if (bName.isEmpty) b.toString else bName
    require(a == b, s"expected $aName == $bDesc, got $a != $b")
  }
}
