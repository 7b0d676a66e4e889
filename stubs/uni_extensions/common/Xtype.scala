/*
 * Stand-in for the outside uni extensions library (uni_extensions.common): the quantization type of
 * a tensor and its signedness, written from the converter's callers.
 */
package uni_extensions.common

import uni.model.model.accuracy.{AccuracyType, QtypePerAxis, QtypePerTensor}

sealed abstract class QtypeSignedness

object QtypeSignedness {
  case object QtypeSigned extends QtypeSignedness
  case object QtypeUnsigned extends QtypeSignedness
}

/**
 * A float type, or a quantized one: sign, bit width and the ml list (the representable magnitude,
 * one value per tensor or one per channel along mlAxis). Immutable; the with* methods copy.
 */
final case class Xtype(isFloat: Boolean, sign: QtypeSignedness, nbits: Int, ml: java.util.List[java.lang.Float], mlAxis: Int) {
  def isSigned(): Boolean = sign == QtypeSignedness.QtypeSigned
  def withMl(axis: Int, ml: java.util.List[java.lang.Float]): Xtype = copy(ml = java.util.List.copyOf(ml), mlAxis = axis)
  def withSignedness(s: QtypeSignedness): Xtype = copy(sign = s)
  def withBits(n: Int): Xtype = copy(nbits = n)
  /** The uni model's kind of this quantization: per tensor for a single ml value, else per axis. */
  def uniDtype: AccuracyType = if (ml.size == 1) new QtypePerTensor else new QtypePerAxis

  override def toString: String =
    if (isFloat) "Xtype(float)" else s"Xtype($sign, nbits=$nbits, ml=$ml, mlAxis=$mlAxis)"
}

object Xtype {
  val FLOAT: Xtype = Xtype(true, QtypeSignedness.QtypeSigned, 32, java.util.List.of(1.0f), -1)
}
