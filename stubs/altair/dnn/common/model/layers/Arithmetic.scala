/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.layers): arithmetic,
 * matrix multiplication and top-k layers, written from the converter's callers.
 */
package altair.dnn.common.model.layers

import altair.dnn.common.model.QtypeScala
import altair.dnn.common.tensor.{ShapeScala, TensorDesc}
import uni_extensions.common.Xtype

/** Elementwise sum of the inputs, numpy-broadcast. */
class Add(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) with ElementwiseLayer {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(Shapes.broadcast(inShapes)))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Add =
    new Add(newId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** Elementwise product of the inputs, numpy-broadcast. */
class Mul(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) with ElementwiseLayer {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(Shapes.broadcast(inShapes)))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Mul =
    new Mul(newId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** [..., M, K] x [..., K, N] gives [..., M, N], leading axes broadcast; a 1-D operand loses its axis. */
class MatMul(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  lazy val input0: LayerIn = inputs(0)
  lazy val input1: LayerIn = inputs(1)
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = {
    val (a, b) = (inShapes(0), inShapes(1))
    val (a2, b2) = (if (a.size == 1) 1 +: a else a, if (b.size == 1) b :+ 1 else b)
    val batch = Shapes.broadcast(Seq(ShapeScala(a2.dropRight(2)), ShapeScala(b2.dropRight(2))))
    val rows = if (a.size == 1) Nil else Seq(a2(a2.size - 2))
    val cols = if (b.size == 1) Nil else Seq(b2.last)
    outDescs(IndexedSeq(ShapeScala(batch ++ rows ++ cols)))
  }
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): MatMul =
    new MatMul(newId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

object MatMul {
  /** 2-D operands with the same product: a as (rows, K), b as (K, columns). */
  def fixShapes(a: ShapeScala, b: ShapeScala): (ShapeScala, ShapeScala) = {
    val a2 = if (a.size == 1) IndexedSeq(1, a(0)) else IndexedSeq(a.dropRight(1).product, a.last)
    val b2 = if (b.size == 1) IndexedSeq(b(0), 1) else IndexedSeq(b.dropRight(1).product, b.last)
    (ShapeScala(a2), ShapeScala(b2))
  }
}

/**
 * input0 [..., K] times the weights input1 [K, N] ([N, K] when transposed) plus the bias input2
 * gives [..., N].
 */
class MatMulBias(id: String, transpose: Boolean, inTensorDesc: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDesc, outTensorInfo, breadcrumbsOpt) {
  lazy val input0: LayerIn = inputs(0)
  lazy val input1: LayerIn = inputs(1)
  lazy val bias: LayerIn = inputs(2)
  def transposeWeights: Boolean = transpose

  def withWeightTranspose(b: Boolean): MatMulBias = new MatMulBias(id, b, inTensorDescs, outTensorInfo, breadcrumbsOpt)
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = {
    val w = inShapes(1)
    outDescs(IndexedSeq(ShapeScala(inputShape.dropRight(1) :+ (if (transpose) w.head else w.last))))
  }
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): MatMulBias =
    new MatMulBias(newId, transpose, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** The k largest values along the last axis (output 0) and their indices (output 1). */
class TopK(id: String, val k: Int, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  lazy val output1: LayerOut = outputs(1)
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = {
    val s = inputShape.replaceElem(inputShape.size - 1, k)
    outDescs(IndexedSeq(s, s))
  }
  override def clone(newInDesc: InDescs, newOutInfo: OutInfos, newId: String, breadcrumbsIdentifier: Crumbs): TopK =
    new TopK(newId, k, newInDesc, newOutInfo, breadcrumbsIdentifier)
}

object TopK {
  /** Unsigned integers covering the positions of the last axis: 8 bits up to 256, else 16, step 1. */
  def indicesQuantization(inputShape: ShapeScala): Xtype = {
    val nbits = if (inputShape.last <= 256) 8 else 16
    QtypeScala.xtype(false, IndexedSeq(math.pow(2, nbits).toFloat), -1, nbits)
  }
}

/** Gathers the data of input 0 at the indices of input 1 along `axis`; shaped like the indices. */
class TopKGather(id: String, val axis: Int, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(inShapes(1)))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): TopKGather =
    new TopKGather(newId, axis, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** Non-maximum suppression; its output shapes depend on its settings and are given by the loader. */
class MultiClassNms(id: String, val outShapes: IndexedSeq[ShapeScala], inTensorDescs: InDescs, outTensorInfo: OutInfos,
                    breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(outShapes)
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): MultiClassNms =
    new MultiClassNms(newId, outShapes, newInTensorDescs, outTensorInfo, breadcrumbs)
}
