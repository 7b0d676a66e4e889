/*
 * Stand-in for the outside DNN model library (altair.dnn.common.util): the rules for quantizing a
 * float const for the inputs it feeds, and the quantization itself, written from the converter's
 * callers (net/replace/quantization/).
 */
package altair.dnn.common.util

import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers.{Const, Conv2dLike, Layer, LayerIn, LayerOut, MatMulBias}
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.Tensor
import altair.dnn.common.util.QuantJsonUtils.{Axis, Method}
import altair.graph.lib.graph.{GraphLike, Node}
import uni_extensions.common.FeSemantic.{OUT_CHANNELS, Semantics}

/**
 * The rule of an input: weights (input 1 of a convolution or MatMulBias) take 8 bits and biases
 * (their input 2) 16 bits, both symmetric with a MaxAbs ml per out channel; any other input takes
 * 8 bits with one power-of-two ml, unsigned when the const has no negative value.
 */
object QuantUtils {
  private def weightOrBias(li: LayerIn): Option[Int] = li.layer match {
    case _: Conv2dLike | _: MatMulBias if li.index == 1 || li.index == 2 => Some(li.index)
    case _ => None
  }

  def layerIn2Method(li: LayerIn): Method = if (weightOrBias(li).isDefined) Method.MaxAbs else Method.PowerOfTwo
  def layerIn2Axis(li: LayerIn): Axis = if (weightOrBias(li).isDefined) Axis.PerChannel else Axis.PerTensor
  def layerIn2Nbits(li: LayerIn): List[Int] = if (weightOrBias(li).contains(2)) List(16) else List(8)
  def layerIn2SymmetricThreshold(li: LayerIn): Boolean = weightOrBias(li).isDefined

  /** The inputs that `out` feeds. */
  def getNeighborsInput(graph: GraphLike[Layer], out: LayerOut): List[LayerIn] =
    graph.outEdges(Node(out.layer)).collect { case e: LayerEdge if e.layerSourceOut == out => e.layerTargetIn() }

  /**
   * c's data on the integer grid of nbits.head bits. The ml is the largest magnitude (1 for zeros)
   * of the whole tensor or of each slice along the layout's out-channel axis. Signed, unless the
   * threshold is not symmetric and no value is negative.
   */
  def quantizeConst(c: Const, method: Method, axis: Axis, nbits: List[Int], symmetricThreshold: Boolean,
                    layout: Semantics): Tensor = {
    val t = c.tensor
    val mlAxis = if (axis == Axis.PerChannel) layout.indexOf(OUT_CHANNELS) else -1
    val slices = if (mlAxis < 0) Seq(t) else t.unstackOnAxis(mlAxis)
    val mls = slices.map { s =>
      val m = s.data.map(math.abs).maxOption.filter(_ > 0).getOrElse(1f)
      if (method == Method.PowerOfTwo) math.pow(2, math.ceil(math.log(m) / math.log(2))).toFloat else m
    }
    val signed = symmetricThreshold || t.data.exists(_ < 0)
    t.quantize(QtypeScala.xtype(signed, mls.toIndexedSeq, mlAxis, nbits.head))
  }
}
