/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model): Scala helpers around
 * Xtype, written from the converter's callers.
 */
package altair.dnn.common.model

import scala.jdk.CollectionConverters._
import uni_extensions.common.{QtypeSignedness, Xtype}

object QtypeScala {
  def scml(q: Xtype): IndexedSeq[Float] = mlToScala(q.ml)

  implicit def floatsToJava(ml: IndexedSeq[Float]): java.util.List[java.lang.Float] = ml.map(Float.box).asJava
  implicit def mlToJava(ml: IndexedSeq[Double]): java.util.List[java.lang.Float] = ml.map(d => Float.box(d.toFloat)).asJava
  def mlToScala(ml: java.util.List[java.lang.Float]): IndexedSeq[Float] = ml.asScala.map(_.floatValue).toIndexedSeq

  def xtype(sign: QtypeSignedness, ml: IndexedSeq[Float], mlAxis: Int, nbits: Int): Xtype =
    Xtype(false, sign, nbits, java.util.List.copyOf(floatsToJava(ml)), mlAxis)
  def xtype(signed: Boolean, ml: IndexedSeq[Float], mlAxis: Int, nbits: Int): Xtype =
    xtype(if (signed) QtypeSignedness.QtypeSigned else QtypeSignedness.QtypeUnsigned, ml, mlAxis, nbits)
  def signedPerAxis(ml: IndexedSeq[Float], axis: Int, nbits: Int): Xtype = xtype(QtypeSignedness.QtypeSigned, ml, axis, nbits)
}
