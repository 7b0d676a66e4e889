/*
 * Stand-in for the outside DNN model library (altair.dnn.common.util): the names of the const
 * quantization rules, written from the converter's callers (net/replace/quantization/).
 */
package altair.dnn.common.util

object QuantJsonUtils {
  /** How the ml of a const is chosen from its values. */
  sealed abstract class Method

  object Method {
    /** The largest magnitude. */
    case object MaxAbs extends Method
    /** The largest magnitude rounded up to a power of two, so rescaling is a shift. */
    case object PowerOfTwo extends Method
  }

  /** Whether a const has one ml, or one per channel. */
  sealed abstract class Axis

  object Axis {
    case object PerTensor extends Axis
    /** Along the out-channel axis of the const's layout; per tensor when the layout has none. */
    case object PerChannel extends Axis
  }
}
