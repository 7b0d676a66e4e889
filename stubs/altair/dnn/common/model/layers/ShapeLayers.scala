/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.layers): layers that move,
 * cut, join or reshape data, written from the converter's callers.
 */
package altair.dnn.common.model.layers

import altair.dnn.common.tensor.{ShapeScala, TensorDesc}
import helpers.Pad2dCfg
import uni.model.model.uni.layer.DataFormat

/** Output = `shape`, with one -1 resolved from the input element count; the input shape is not kept. */
class Reshape(id: String, shape: ShapeScala, inTensorDesc: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDesc, outTensorInfo, breadcrumbsOpt) {
  val newShape: ShapeScala = shape
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = {
    val known = newShape.filter(_ != -1).product
    outDescs(IndexedSeq(ShapeScala(newShape.map(d => if (d == -1) inputShape.product / known else d))))
  }
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Reshape =
    new Reshape(newId, newShape, newInTensorDescs, outTensorInfo, breadcrumbs)
}

object Reshape {
  def apply(id: String, outShape: ShapeScala, inTensorDescs: InDescs, outTensorsInfo: OutInfos, breadcrumbs: Crumbs = None): Reshape =
    new Reshape(id, outShape, inTensorDescs, outTensorsInfo, breadcrumbs)
}

/** Pads every axis i by padsList(2i) before and padsList(2i + 1) after. */
class Pad(id: String, val padsList: List[Int], val constant_values: Double, inTensorDescs: InDescs, outTensorInfo: OutInfos,
          breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  def zeroPad: Boolean = constant_values == 0.0
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] =
    outDescs(IndexedSeq(ShapeScala(inputShape.zipWithIndex.map { case (d, i) =>
      d + padsList.lift(2 * i).getOrElse(0) + padsList.lift(2 * i + 1).getOrElse(0) })))
  def clonePadList(pads: List[Int], id: String = super.id(), breadcrumbs: Crumbs = breadcrumbsOpt): Pad =
    new Pad(id, pads, constant_values, inTensorDescs, outTensorInfo, breadcrumbs)
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Pad =
    new Pad(newId, padsList, constant_values, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** The inputs joined along `axis`. */
class Concat(id: String, val axis: Int, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(Shapes.concat(inShapes, axis)))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Concat =
    new Concat(newId, axis, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** A concatenation carried out in HWC order; same shape rule as Concat. */
class ConcatHwc(id: String, val axis: Int, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(Shapes.concat(inShapes, axis)))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): ConcatHwc =
    new ConcatHwc(newId, axis, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/**
 * Per axis, the elements begin until end (exclusive) by stride. A set bit i
 * of the begin or end mask means the axis' start or end. The padding is kept but not applied.
 */
class StrideSlice(kernelIdentifier: String, begin1d: List[Int], end1d: List[Int], stride1d: List[Int], padding: Pad2dCfg,
                  beginDenseDims: Int, endDenseDims: Int, inShape: InDescs, outShape: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(kernelIdentifier, inShape, outShape, breadcrumbsOpt) {
  val begins: List[Int] = begin1d
  val ends: List[Int] = end1d
  val strides: List[Int] = stride1d
  val pad2dCfg: Pad2dCfg = padding
  val beginMask: Int = beginDenseDims
  val endMask: Int = endDenseDims

  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = {
    val in = inTensorDescs.head.shape
    outDescs(IndexedSeq(ShapeScala(in.indices.map { a =>
      val b = if ((beginMask >> a & 1) == 1) 0 else begins(a)
      val e = if ((endMask >> a & 1) == 1) in(a) else ends(a)
      (b until e by strides(a)).size
    })))
  }
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): StrideSlice =
    new StrideSlice(newId, begins, ends, strides, pad2dCfg, beginMask, endMask, newInTensorDescs, outTensorInfo, breadcrumbs)
}

object StrideSlice {
  def apply(id: String, begins: List[Int], ends: List[Int], strides: List[Int], pad2dCfg: Pad2dCfg, begin_mask: Int,
            end_mask: Int, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbs: Crumbs = None): StrideSlice =
    new StrideSlice(id, begins, ends, strides, pad2dCfg, begin_mask, end_mask, inTensorDescs, outTensorInfo, breadcrumbs)
}

/** Output i is the input with axis `dim` of length splitVector(i). */
class Split(id: String, val dim: Int, val splitVector: List[Int], inTensorDescs: InDescs, outTensorInfo: OutInfos,
            breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] =
    outDescs(splitVector.toIndexedSeq.map(inputShape.replaceElem(Shapes.norm(dim, inputShape.size), _)))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Split =
    new Split(newId, dim, splitVector, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** The input without the given size-1 axes, or without all of them when none are given. */
class Squeeze(id: String, val axes: List[Int], inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = {
    val in = inputShape
    val drop = if (axes.isEmpty) in.indices.filter(in(_) == 1) else axes.map(Shapes.norm(_, in.size)).toIndexedSeq
    outDescs(IndexedSeq(in.removeDims(drop)))
  }
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Squeeze =
    new Squeeze(newId, axes, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** The input with a size-1 axis inserted at `axis`. */
class ExpandDims(id: String, val axis: Int, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] =
    outDescs(IndexedSeq(ShapeScala(inputShape.patch(Shapes.norm(axis, inputShape.size + 1), Seq(1), 0))))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): ExpandDims =
    new ExpandDims(newId, axis, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** Output axis i is input axis perm(i). */
class Transpose(id: String, val perm: List[Int], inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(ShapeScala(perm.map(inputShape(_)))))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Transpose =
    new Transpose(newId, perm, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** The input broadcast to newShape. */
class BroadcastTo(id: String, val newShape: ShapeScala, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(Shapes.broadcast(Seq(inputShape, newShape))))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): BroadcastTo =
    new BroadcastTo(newId, newShape, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** Resizes the spatial axes of the input to newSize (height, width). */
class Resize(id: String, val newSize: (Int, Int), val method: ResizeMethods, val dataFormat: DataFormat, inTensorDescs: InDescs,
             outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(Shapes.resized(inputShape, dataFormat, newSize)))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Resize =
    new Resize(newId, newSize, method, dataFormat, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** Upsamples the spatial axes of the input to newSize (height, width). */
class UpSampling2D(id: String, val newSize: (Int, Int), val dataFormat: DataFormat, inTensorDescs: InDescs, outTensorInfo: OutInfos,
                   breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(Shapes.resized(inputShape, dataFormat, newSize)))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): UpSampling2D =
    new UpSampling2D(newId, newSize, dataFormat, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** The maximum over `axes`, kept as size 1 when keepDims. */
class ReduceMax(id: String, val axes: List[Int], val keepDims: Boolean, inTensorDescs: InDescs, outTensorInfo: OutInfos,
                breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = {
    val in = inputShape
    val reduced = axes.map(Shapes.norm(_, in.size)).toIndexedSeq
    outDescs(IndexedSeq(if (keepDims) ShapeScala(in.indices.map(a => if (reduced.contains(a)) 1 else in(a))) else in.removeDims(reduced)))
  }
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): ReduceMax =
    new ReduceMax(newId, axes, keepDims, newInTensorDescs, outTensorInfo, breadcrumbs)
}
