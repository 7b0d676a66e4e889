/*
 * Stand-in for the outside DNN model library (altair.dnn.common.tensor): tensor descriptions,
 * written from the converter's callers.
 */
package altair.dnn.common.tensor

import uni_extensions.common.FeSemantic.{NoSemantics, Semantics}
import uni_extensions.common.Xtype

/** Shape and qtype of a tensor; the qtype defaults to float. */
case class TensorDesc(shape: ShapeScala, qtype: Xtype = Xtype.FLOAT) {
  def withQtype(q: Xtype): TensorDesc = copy(qtype = q)
}

/**
 * What a layer declares for one output: qtype and semantics. The shape is computed by the layer.
 * `qtype()` is a method, so the public constructor, apply and copy carry the `qtype` name instead
 * of a field.
 */
final class TensorOutInfo private (val semantics: Semantics, q: Xtype) {
  def this(qtype: Xtype, semantics: Semantics = NoSemantics) = this(semantics, qtype)

  def qtype(): Xtype = q
  def copy(qtype: Xtype = this.qtype(), semantics: Semantics = this.semantics): TensorOutInfo =
    new TensorOutInfo(qtype, semantics)

  override def equals(o: Any): Boolean = o match {
    case t: TensorOutInfo => t.qtype() == q && t.semantics == semantics
    case _ => false
  }
  override def hashCode: Int = (q, semantics).hashCode
  override def toString: String = s"TensorOutInfo($q, $semantics)"
}

object TensorOutInfo {
  def apply(qtype: Xtype, semantics: Semantics = NoSemantics): TensorOutInfo = new TensorOutInfo(qtype, semantics)
  def apply(td: TensorDesc): TensorOutInfo = new TensorOutInfo(td.qtype)
}

type TensorInfos = IndexedSeq[TensorDesc]
