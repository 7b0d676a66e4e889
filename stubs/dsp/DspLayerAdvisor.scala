/*
 * Stand-in for the outside DSP library (dsp): the hardware's capability rules as the converter asks
 * for them, written from the converter's callers. The real rules are the hardware's; these are a
 * few plain, explicit ones.
 */
package dsp

import altair.dnn.common.model.layers._
import uni_extensions.common.QtypeSignedness.{QtypeSigned, QtypeUnsigned}
import uni_extensions.common.{FeSerializationInfo, QtypeSignedness, Xtype}

/** A tensor's shape as the DSP library takes it. */
final class TensorInfo(val shape: Array[Int])

/**
 * What the DSP runs and how it wants its tensors.
 *
 * Qtypes (quantized tensors; a float stays as it is): a tensor between two Flns is 8-bit, except
 * where a Const, TopK, Reshape, Transform or Cast gives it or an Output, DevNull, Reshape, Transform,
 * Cast or MultiClassNms takes it (the edges FlnNetValidator does not check): there it keeps its width.
 * A Const is signed (coefficients are stored signed); the results of Relu, ReluX, Sigmoid and
 * HardSigmoid are unsigned (they are never negative); every other port keeps its signedness.
 *
 * Serialisations: Planar (channel by channel, as a host hands a tensor over), Interleaved (pixel by
 * pixel, the DSP's own layout) and Aligned (interleaved, each pixel padded to whole words, what the
 * convolution engine reads). A Transform moves a tensor one step along that line.
 */
object DspLayerAdvisor {
  val Planar: FeSerializationInfo = FeSerializationInfo("planar")
  val Interleaved: FeSerializationInfo = FeSerializationInfo("interleaved")
  val Aligned: FeSerializationInfo = FeSerializationInfo("aligned")
  private val steps = List(Planar, Interleaved, Aligned)

  /** Why the DSP cannot run l: the kinds the converter rewrites into other layers before the FLN passes. */
  def unsupported(l: Layer): Option[String] = l match {
    case _: ExpandDims | _: BroadcastTo | _: Split | _: Conv2DTranspose | _: MatMul | _: LayerNorm | _: ConstAdapter =>
      Some(s"Layer ${l.id()} of kind ${l.kind()} is not supported by the DSP")
    case _ => None
  }

  /** The qtype the DSP reads on input `in`, fed from `from` when it is fed. */
  def inputQtype(in: LayerIn, from: Option[LayerOut]): Xtype =
    fit(in.qtype(), anyWidth(from.map(_.layer), Some(in.layer)), None)

  /** The qtype the DSP writes on output `out` for the input `to` it feeds. */
  def outputQtype(out: LayerOut, to: LayerIn): Xtype = out.layer match {
    case _: Const => fit(out.qtype(), true, Some(QtypeSigned))
    case _: Relu | _: ReluX | _: Sigmoid | _: HardSigmoid => fit(out.qtype(), anyWidth(Some(out.layer), Some(to.layer)), Some(QtypeUnsigned))
    case l => fit(out.qtype(), anyWidth(Some(l), Some(to.layer)), None)
  }

  private def anyWidth(src: Option[Layer], dst: Option[Layer]): Boolean = src.exists {
    case _: Const | _: TopK | _: Reshape | _: Transform | _: Cast => true
    case _ => false
  } || dst.exists {
    case _: Output | _: DevNull | _: Reshape | _: Transform | _: Cast | _: MultiClassNms => true
    case _ => false
  }

  private def fit(q: Xtype, anyWidth: Boolean, sign: Option[QtypeSignedness]): Xtype =
    if (q.isFloat) q else q.withBits(if (anyWidth) q.nbits else 8).withSignedness(sign.getOrElse(q.sign))

  /** How the DSP lays out output `out`: a Transform as it says, a Placeholder as its own si says when it has one, else Interleaved. */
  def outputSi(out: LayerOut): FeSerializationInfo = out.layer match {
    case t: Transform => t.outputSerInfo
    case p: Placeholder if !p.si.isEmpty => p.si
    case _ => Interleaved
  }

  /**
   * The serialisations a tensor laid out as `from` must pass through, one Transform each, to be read
   * by `in`; it ends with the one `in` reads, and is just that one when `in` reads `from` or either
   * is off the line. An Output or DevNull reads any, a Transform its inputSerInfo, a convolution's
   * data input Aligned, every other input Interleaved.
   */
  def expectedInSi(in: LayerIn, from: FeSerializationInfo): List[FeSerializationInfo] = {
    val to = in.layer match {
      case _: Output | _: DevNull => from
      case t: Transform => t.inputSerInfo
      case _: Conv2dLike if in.index == 0 => Aligned
      case _ => Interleaved
    }
    val (i, j) = (steps.indexOf(from), steps.indexOf(to))
    if (i < 0 || j < 0 || i == j) List(to)
    else if (i < j) steps.slice(i + 1, j + 1)
    else steps.slice(j, i).reverse
  }

  /**
   * Whether the DSP's batch norm can do input * mulConst + addConst: each const is one value or one
   * per element of a single input axis (aligned on the right), both on the same axis, and neither
   * result is broadcast beyond the input's shape.
   */
  def isValidBatchNorm(input: TensorInfo, mulConst: TensorInfo, addConst: TensorInfo, mulOut: TensorInfo,
                       addOut: TensorInfo): Boolean = {
    val in = input.shape
    def axis(c: TensorInfo): Option[Int] = Some(c.shape.lastIndexWhere(_ != 1)).filter(_ >= 0).map(in.length - c.shape.length + _)
    def fits(c: TensorInfo): Boolean = c.shape.length <= in.length && c.shape.count(_ != 1) <= 1 &&
      axis(c).forall(a => c.shape.max == in(a))
    fits(mulConst) && fits(addConst) && (axis(mulConst).isEmpty || axis(addConst).isEmpty || axis(mulConst) == axis(addConst)) &&
      mulOut.shape.sameElements(in) && addOut.shape.sameElements(in)
  }

  /**
   * Whether the DSP runs a convolution of `groups` groups with a kh x kw kernel, each group reading
   * ci input channels: an ungrouped one, or a depthwise one (one input channel a group) with a
   * kernel of at most 7 x 7. The output channels (co) do not limit it.
   */
  def isValidConvGroup(kh: Int, kw: Int, groups: Int, ci: Int, co: Int): Boolean =
    groups == 1 || (ci == 1 && kh <= 7 && kw <= 7)
}
