/*
 * Stand-in for the outside DNN model library (altair.dnn.common.tensor): a tensor of row-major
 * float data, written from the converter's callers.
 */
package altair.dnn.common.tensor

import altair.dnn.common.model.QtypeScala
import scala.collection.immutable.ArraySeq
import uni_extensions.common.Xtype

/** Row-major data of the given shape, tagged with a qtype (float unless told otherwise). */
class Tensor(values: IndexedSeq[Float], val shape: ShapeScala, val qtype: Xtype = Xtype.FLOAT) {
  // No Tensor writes into arr, so another tensor's data is shared, not copied.
  private[tensor] val arr: Array[Float] = values match {
    case a: ArraySeq.ofFloat => a.unsafeArray
    case _ => values.toArray
  }
  val data: IndexedSeq[Float] = ArraySeq.unsafeWrapArray(arr)

  /** One range per axis (end-exclusive, with step); the result has shape `ranges.map(_.size)`. */
  def slice(ranges: IndexedSeq[Range]): Tensor =
    pick(ranges.zip(strides), ShapeScala(ranges.map(_.size)))

  def reshape(s: ShapeScala): Tensor = new Tensor(data, s, qtype)

  def concat(other: Tensor, axis: Int): Tensor = Tensor.concat(Seq(this, other), axis)

  /** Appends n zero slices at the end of `axis`. */
  def zeroPadRight(n: Int, axis: Int): Tensor = {
    val zeros = shape.replaceElem(axis, n)
    concat(new Tensor(ArraySeq.unsafeWrapArray(new Array[Float](zeros.product)), zeros, qtype), axis)
  }

  /** The size-1 slices along `axis`, keeping the rank. */
  def unstackOnAxis(axis: Int): Seq[Tensor] =
    (0 until shape(axis)).map(i => slice(shape.indices.map(a => if (a == axis) i until i + 1 else 0 until shape(a))))

  /** Output axis i is input axis perm(i). */
  def transpose(perm: Seq[Int]): Tensor =
    pick(perm.map(a => (0 until shape(a), strides(a))), ShapeScala(perm.map(shape(_))))

  /**
   * The values mapped onto the integer grid of q: ml is the representable magnitude, per tensor or
   * per channel along q.mlAxis (negative: counted from the last axis). A float q only retags the data.
   */
  def quantize(q: Xtype): Tensor =
    if (q.isFloat) new Tensor(data, shape, q)
    else {
      val mls = QtypeScala.scml(q)
      val levels = if (q.isSigned()) math.pow(2, q.nbits - 1) else math.pow(2, q.nbits)
      val low = if (q.isSigned()) -levels else 0.0
      val axis = shape.axis(q.mlAxis)
      def ml(k: Int) = if (mls.size == 1) mls.head else mls(k / strides(axis) % shape(axis))
      val ints = arr.indices.map(k => math.max(low, math.min(levels - 1, math.rint(arr(k) / ml(k) * levels))).toFloat)
      new Tensor(ints, shape, q)
    }

  private lazy val strides: IndexedSeq[Int] = shape.indices.map(a => shape.drop(a + 1).product)

  /** Gathers in row-major order, one (index range, input stride) pair per output axis. */
  private def pick(axes: Seq[(Range, Int)], s: ShapeScala): Tensor = {
    val offsets = axes.map { case (r, st) => (r.toArray, st) }.foldLeft(Array(0)) { case (offs, (is, st)) =>
      for (o <- offs; i <- is) yield o + i * st
    }
    new Tensor(ArraySeq.unsafeWrapArray(offsets.map(arr)), s, qtype)
  }

  override def toString: String = s"Tensor($shape, $qtype)"
}

object Tensor {
  /** Joins tensors whose shapes differ only on `axis`; the qtype is the first one's. */
  def concat(ts: Seq[Tensor], axis: Int): Tensor = {
    val first = ts.head
    val outer = first.shape.take(axis).product
    val chunks = ts.map(_.shape.drop(axis).product)
    val out = Array.newBuilder[Float]
    for (o <- 0 until outer; (t, c) <- ts.zip(chunks)) out ++= t.arr.slice(o * c, o * c + c)
    new Tensor(ArraySeq.unsafeWrapArray(out.result()), first.shape.replaceElem(axis, ts.map(_.shape(axis)).sum), first.qtype)
  }

  def squeeze(s: ShapeScala): ShapeScala = s.squeeze
}
