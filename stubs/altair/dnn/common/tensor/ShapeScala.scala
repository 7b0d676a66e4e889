/*
 * Stand-in for the outside DNN model library (altair.dnn.common.tensor): a tensor shape, written
 * from the converter's callers. It is a plain IndexedSeq[Int]; collection operations give back
 * IndexedSeq[Int], which callers wrap again with ShapeScala(...).
 */
package altair.dnn.common.tensor

final class ShapeScala private (dims: Vector[Int]) extends IndexedSeq[Int] {
  def apply(i: Int): Int = dims(i)
  def length: Int = dims.length
  override protected def className: String = "ShapeScala"

  def rank: Int = length
  /** One element, including rank 0. */
  def isScalar: Boolean = product == 1
  def asShape: ShapeScala = this
  /** Axis `a`, counted from the last axis when negative (-1 is the last). */
  def axis(a: Int): Int = if (a < 0) a + length else a

  def replaceElem(i: Int, v: Int): ShapeScala = new ShapeScala(dims.updated(i, v))
  /** Replaces axis `dim` by `newDims`: (3,3,1,64) with 3 and (32,2) gives (3,3,1,32,2). */
  def spliceReshapeDim(dim: Int, newDims: IndexedSeq[Int]): ShapeScala = new ShapeScala(dims.patch(dim, newDims, 1))
  def removeDims(axes: IndexedSeq[Int]): ShapeScala =
    new ShapeScala(dims.zipWithIndex.collect { case (d, i) if !axes.contains(i) => d })
  def fillLeft(n: Int, v: Int): ShapeScala = new ShapeScala(Vector.fill(n)(v) ++ dims)
  /** Drops the size-1 axes; an all-ones shape keeps a single 1. */
  def squeeze: ShapeScala = {
    val kept = dims.filter(_ != 1)
    if (kept.isEmpty && dims.nonEmpty) new ShapeScala(Vector(1)) else new ShapeScala(kept)
  }
}

object ShapeScala {
  def apply(d: Int): ShapeScala = new ShapeScala(Vector(d))
  def apply(dims: Seq[Int]): ShapeScala = new ShapeScala(dims.toVector)
}
