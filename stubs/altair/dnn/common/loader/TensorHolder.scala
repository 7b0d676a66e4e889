/*
 * Stand-in for the outside DNN model library (altair.dnn.common.loader): lazy sources of constant
 * tensors, written from the converter's callers. Holders chain without reading data; the data is
 * computed the first time `tensor` is asked for.
 */
package altair.dnn.common.loader

import altair.dnn.common.tensor.{ShapeScala, Tensor}
import uni_extensions.common.Xtype

trait TensorHolder {
  def tensor: Tensor
}

case class PlainTensor(t: Tensor) extends TensorHolder {
  def tensor: Tensor = t
}

/** The tensor is f(source tensor). */
case class DeferredTensorAdapter(source: TensorHolder, f: Tensor => Tensor) extends TensorHolder {
  lazy val tensor: Tensor = f(source.tensor)
}

/** The source's data, row-major, in the given shape. */
case class TensorReshaper(source: TensorHolder, shape: ShapeScala) extends TensorHolder {
  lazy val tensor: Tensor = source.tensor.reshape(shape)
}

/** The reshaper's data and shape under another qtype. */
class DeferredTensorReshaper(reshaper: TensorReshaper, val qtype: Xtype) extends TensorHolder {
  lazy val tensor: Tensor = new Tensor(reshaper.tensor.data, reshaper.shape, qtype)
  def shape: ShapeScala = reshaper.shape
}

/**
 * The source, read in inShape, transposed: output axis i is input axis perm(i). The ml axis of
 * inQtype, given in inShape's axes, moves with the data.
 */
class TensorTransposer(source: TensorHolder, inShape: ShapeScala, inQtype: Xtype, perm: Seq[Int]) extends TensorHolder {
  val shape: ShapeScala = ShapeScala(perm.map(inShape(_)))
  val qtype: Xtype = inQtype.withMl(perm.indexOf(inQtype.mlAxis), inQtype.ml)
  lazy val tensor: Tensor = {
    val t = source.tensor.reshape(inShape).transpose(perm)
    new Tensor(t.data, t.shape, qtype)
  }
}
