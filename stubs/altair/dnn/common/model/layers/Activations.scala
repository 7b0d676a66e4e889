/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.layers): activations and
 * other layers whose output has the shape of input 0, written from the converter's callers.
 */
package altair.dnn.common.model.layers

import uni_extensions.common.FeSerializationInfo

/** An activation: output 0 has the shape of input 0. */
abstract class Activation(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): Activation
}

class Relu(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbs: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbs) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): Relu =
    new Relu(newLayerId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** A Relu clipped at x. */
class ReluX(id: String, val x: Float, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbs: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbs) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): ReluX =
    new ReluX(newLayerId, x, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** Inputs: 0 = data, 1 = alpha. */
class Prelu(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  lazy val alpha: LayerIn = inputs(1)
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): Prelu =
    new Prelu(newLayerId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class Swish(id: String, val beta: Double, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): Swish =
    new Swish(newLayerId, beta, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class Sigmoid(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): Sigmoid =
    new Sigmoid(newLayerId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class HardSigmoid(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): HardSigmoid =
    new HardSigmoid(newLayerId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class HardSwish(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): HardSwish =
    new HardSwish(newLayerId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class Tanh(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): Tanh =
    new Tanh(newLayerId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class Sin(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): Sin =
    new Sin(newLayerId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class Cos(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): Cos =
    new Cos(newLayerId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class Gelu(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Activation(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newLayerId: String, breadcrumbs: Crumbs): Gelu =
    new Gelu(newLayerId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class Sqrt(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Sqrt =
    new Sqrt(newId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class Rsqrt(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Rsqrt =
    new Rsqrt(newId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

class Identity(id: String, inTensorDescs: InDescs = IndexedSeq(), outTensorInfo: OutInfos = IndexedSeq(), breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Identity =
    new Identity(newId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** Changes only the qtype, to the one in outTensorInfo. */
class Cast(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Cast =
    new Cast(newId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** Changes only the serialization of its input, from inputSerInfo to outputSerInfo. */
class Transform(id: String, val inputSerInfo: FeSerializationInfo, val outputSerInfo: FeSerializationInfo,
                transformTensorDesc: InDescs, transformToOutputShapes: OutInfos, val parentId: Option[String] = None,
                breadcrumbsOpt: Crumbs = None)
    extends Layer(id, transformTensorDesc, transformToOutputShapes, breadcrumbsOpt) {
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Transform =
    new Transform(newId, inputSerInfo, outputSerInfo, newInTensorDescs, outTensorInfo, parentId, breadcrumbs)
}

/** Normalizes input 0 with the scale a (input 1) and offset b (input 2) along one axis. */
class BatchNorm(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  lazy val a: LayerIn = inputs(1)
  lazy val b: LayerIn = inputs(2)

  /** The input axis that a's values run along, a aligned on the right; the last axis for a single value. */
  def axis: Int = {
    val rank = inputShape.size
    val s = inTensorDescs(1).shape
    s.lastIndexWhere(_ != 1) match {
      case -1 => rank - 1
      case i => math.max(rank - s.size + i, 0)
    }
  }

  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): BatchNorm =
    new BatchNorm(newId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

object BatchNorm {
  /** `name` is the layer id; the numeric id is not kept. */
  def apply(name: String, id: Int, inputTensorsInfo: InDescs, outputTensorsInfo: OutInfos, breadcrumbs: Crumbs): BatchNorm =
    new BatchNorm(name, inputTensorsInfo, outputTensorsInfo, breadcrumbs)
}

/** Normalizes input 0 over the `dims` axes; inputs 1 and 2 are beta and gamma. */
class LayerNorm(id: String, dimsArg: List[Int], val scale: Boolean, val center: Boolean, inTensorDescs: InDescs,
                outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  /** The axes, made non-negative. */
  val dims: List[Int] = dimsArg.map(Shapes.norm(_, inTensorDescs.head.shape.size))
  def axis: Int = dims.last
  lazy val beta: LayerIn = inputs(LayerNorm.betaIndex)
  lazy val gamma: LayerIn = inputs(LayerNorm.gammaIndex)
  override def inputNames: List[String] = List("input", "beta", "gamma")

  def cloneWithAxes(dims: List[Int], inTds: InDescs, outInfo: OutInfos, id: String, bc: Crumbs): LayerNorm =
    new LayerNorm(id, dims, scale, center, inTds, outInfo, bc)
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): LayerNorm =
    cloneWithAxes(dims, newInTensorDescs, outTensorInfo, newId, breadcrumbs)
}

object LayerNorm {
  val betaIndex = 1
  val gammaIndex = 2
}
