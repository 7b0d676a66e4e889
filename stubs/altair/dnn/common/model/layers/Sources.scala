/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.layers): graph sources and
 * sinks (Const, ConstAdapter, Placeholder, Output, DevNull), written from the converter's callers.
 */
package altair.dnn.common.model.layers

import altair.dnn.common.loader.{PlainTensor, TensorHolder, TensorReshaper}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSemantic.{NoSemantics, Semantics}
import uni_extensions.common.{FeSerializationInfo, Xtype}

/** A constant: no inputs, one output of `shape`, data from `payload`. */
class Const(id: String, val payload: TensorHolder, val shape: ShapeScala, val qtype: Xtype, outTensorInfo: OutInfos,
            recurrentValues: Option[IndexedSeq[Float]], breadcrumbsOpt: Crumbs = None)
    extends Layer(id, IndexedSeq(), outTensorInfo, breadcrumbsOpt) {
  def recurrentValuesOpt(): Option[IndexedSeq[Float]] = recurrentValues
  /** The payload's data in this const's shape. */
  lazy val tensor: Tensor = payload.tensor.reshape(shape)

  def withQtype(q: Xtype): Const =
    new Const(id, payload, shape, q, outTensorInfo.map(_.copy(qtype = q)), recurrentValues, breadcrumbsOpt)

  override protected def defaultOutQtype: Xtype = qtype
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(shape))
  override def removeAxisFromTensorDesc(axis: Int): Const =
    new Const(id, payload, Shapes.dropAxis(shape, axis), qtype, outTensorInfo, recurrentValues, breadcrumbsOpt)
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, id: String, breadcrumbs: Crumbs): Const =
    new Const(id, payload, shape, qtype, outTensorInfo, recurrentValues, breadcrumbs)
}

object Const {
  def apply(id: String, payload: TensorHolder, shape: ShapeScala, qtype: Xtype, outTensorInfo: OutInfos,
            recurrentValuesOpt: Option[IndexedSeq[Float]], breadcrumbsOpt: Crumbs = None): Const =
    new Const(id, payload, shape, qtype, outTensorInfo, recurrentValuesOpt, breadcrumbsOpt)
  def apply(id: String, payload: TensorHolder, shape: ShapeScala, qtype: Xtype, recurrentValuesOpt: Option[IndexedSeq[Float]],
            outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs): Const =
    new Const(id, payload, shape, qtype, outTensorInfo, recurrentValuesOpt, breadcrumbsOpt)
  /** A const holding `tensor`, with the qtype of `outInfo`. */
  def apply(id: String, tensor: Tensor, outInfo: TensorOutInfo, recurrentValuesOpt: Option[IndexedSeq[Float]]): Const =
    new Const(id, PlainTensor(tensor), tensor.shape, outInfo.qtype(), IndexedSeq(outInfo), recurrentValuesOpt)
  def unapply(c: Const): Option[(String, TensorHolder, ShapeScala, Xtype, OutInfos, Option[IndexedSeq[Float]])] =
    Some((c.id(), c.payload, c.shape, c.qtype, c.outTensorInfo, c.recurrentValuesOpt()))
}

/** Turns its input const into a const of another shape or qtype; folded into a new Const later. */
class ConstAdapter(id: String, payloadArg: TensorHolder, shapeArg: ShapeScala, qtypeArg: Xtype, inTensorDescs: InDescs,
                   outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  def payload(): TensorHolder = payloadArg
  def shape(): ShapeScala = shapeArg
  def qtype(): Xtype = qtypeArg

  override protected def defaultOutQtype: Xtype = qtypeArg
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(shapeArg))
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): ConstAdapter =
    new ConstAdapter(newId, payloadArg, shapeArg, qtypeArg, newInTensorDescs, outTensorInfo, breadcrumbs)
}

object ConstAdapter {
  private var counter = 0
  /** The next number for a unique adapter id. */
  def inc_i(): Int = { counter += 1; counter }

  def apply(id: String, payload: TensorHolder, shape: ShapeScala, qtype: Xtype, inTensorDescs: InDescs,
            outTensorInfo: OutInfos): ConstAdapter =
    new ConstAdapter(id, payload, shape, qtype, inTensorDescs, outTensorInfo)

  /** An adapter of `c` to qtype, reshaped to newShape when given. */
  def apply(c: Const, qtype: Xtype, newShape: Option[ShapeScala] = None, semantics: Option[Semantics] = None): ConstAdapter = {
    val sem = semantics.getOrElse(c.outTensorInfo.headOption.fold(NoSemantics)(_.semantics))
    new ConstAdapter(s"${c.id()}_ca${inc_i()}", newShape.fold(c.payload)(TensorReshaper(c.payload, _)),
      newShape.getOrElse(c.shape), qtype, IndexedSeq(c.outTensorDesc), IndexedSeq(TensorOutInfo(qtype, sem)))
  }
}

/** A graph input of the given shape. */
class Placeholder(id: String, val payload: Option[TensorHolder], val axisConvention: DataFormat, val ordinal: Int,
                  val shape: ShapeScala, val si: FeSerializationInfo, inTensorDescs: InDescs, outTensorInfo: OutInfos,
                  breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def defaultOutQtype: Xtype = Xtype.FLOAT
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(IndexedSeq(shape))
  override def removeAxisFromTensorDesc(axis: Int): Placeholder =
    new Placeholder(id, payload, axisConvention, ordinal, Shapes.dropAxis(shape, axis), si, inTensorDescs, outTensorInfo, breadcrumbsOpt)
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Placeholder =
    new Placeholder(newId, payload, axisConvention, ordinal, shape, si, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** A graph output: a sink without outputs. */
class Output(id: String, inTensorDescs: InDescs, outTensorInfo: OutInfos = IndexedSeq(), breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = IndexedSeq()
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Output =
    new Output(newId, newInTensorDescs, outTensorInfo, breadcrumbs)
}

object Output {
  val OUTPUT_SYNC_NAME = "OutputSync"
  /** The single sink that all graph outputs feed, one input per description. */
  def createOutputSync(inTds: InDescs): Output = new Output(OUTPUT_SYNC_NAME, inTds)
}

/** A sink that drops its input; a scratch DevNull takes a layer's scratch tensor. */
class DevNull(id: String, val reshapeInput: Boolean, inTensorDescs: InDescs, val isScratch: Boolean = false,
              breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, IndexedSeq(), breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = IndexedSeq()
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): DevNull =
    new DevNull(newId, reshapeInput, newInTensorDescs, isScratch, breadcrumbs)
}

object DevNull {
  def apply(id: String, forceFake: Boolean, inTensorDescs: InDescs): DevNull = new DevNull(id, forceFake, inTensorDescs)
  def unapply(d: DevNull): Option[String] = Some(d.id())
}
