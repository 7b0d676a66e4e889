/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.layers): the layer base
 * class, its ports and breadcrumbs, written from the converter's callers.
 */
package altair.dnn.common.model.layers

import altair.dnn.common.model.net.SingletonFln
import altair.dnn.common.tensor.{ShapeScala, TensorDesc, TensorOutInfo}
import uni_extensions.common.FeSemantic.{AMBIGUOUS, IN_CHANNELS, NoSemantics, OUT_CHANNELS, Semantics}
import uni_extensions.common.Xtype

private[layers] type InDescs = IndexedSeq[TensorDesc]
private[layers] type OutInfos = IndexedSeq[TensorOutInfo]
private[layers] type Crumbs = Option[Breadcrumbs]

/**
 * A layer of the 3-D (HWC/CHW, no batch axis) network. Its outputs are computed from its input
 * descriptions and parameters by calcOutTensorDescs; outTensorInfo only gives their qtype and
 * semantics. Plain layers compare by identity; toString and hashCode come from kind and id.
 */
abstract class Layer(layerId: String, inDescs: InDescs, outInfo: OutInfos, bcOpt: Crumbs = None) {
  def id(): String = layerId
  def inTensorDescs: InDescs = inDescs
  def outTensorInfo: OutInfos = outInfo
  def breadcrumbsOpt: Crumbs = bcOpt
  def breadcrumbs: Breadcrumbs = breadcrumbsOpt.getOrElse(Breadcrumbs(id(), false, false))
  def inputNames: List[String] = List.tabulate(inTensorDescs.size)(i => s"i$i")
  def outputNames: List[String] = List.tabulate(outTensorDescs.size)(i => s"o$i")
  def kind(): String = getClass.getSimpleName
  def fid: String = id()
  def hasScratch: Boolean = isInstanceOf[Scratch]

  /** The shape rule; by default one output shaped like input 0. */
  protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = outDescs(inTensorDescs.take(1).map(_.shape))
  /** The qtype of an output that outTensorInfo does not cover. */
  protected def defaultOutQtype: Xtype = inTensorDescs.headOption.fold(Xtype.FLOAT)(_.qtype)
  protected def outDescs(shapes: IndexedSeq[ShapeScala]): IndexedSeq[TensorDesc] = shapes.map(TensorDesc(_, defaultOutQtype))

  /** Whatever calcOutTensorDescs gives, an output that outTensorInfo covers takes its qtype. */
  lazy val outTensorDescs: IndexedSeq[TensorDesc] =
    calcOutTensorDescs().zipWithIndex.map { case (d, i) => outTensorInfo.lift(i).fold(d)(o => d.withQtype(o.qtype())) }
  lazy val inputs: IndexedSeq[LayerIn] = inTensorDescs.indices.map(LayerIn(this, _))
  lazy val outputs: IndexedSeq[LayerOut] =
    outTensorDescs.indices.map(i => SimpleLayerOut(this, i, outTensorDescs(i), outputNames(i)))
  lazy val input: LayerIn = inputs(0)
  lazy val output: LayerOut = outputs(0)
  def out: LayerOut = output

  def outTensorDesc: TensorDesc = outTensorDescs.head
  def inShapes: IndexedSeq[ShapeScala] = inTensorDescs.map(_.shape)
  def inputShape: ShapeScala = inTensorDescs.head.shape
  def inShape: ShapeScala = inputShape
  def outShape: ShapeScala = outTensorDesc.shape
  def inQtypes: IndexedSeq[Xtype] = inputs.map(_.qtype())
  def outQtypes: IndexedSeq[Xtype] = outputs.map(_.qtype())

  /** The same layer with other inputs, output infos, id or breadcrumbs; its outputs are recomputed. */
  def clone(newInTensorDescs: InDescs = inTensorDescs, outTensorInfo: OutInfos = this.outTensorInfo,
            newId: String = id(), breadcrumbs: Crumbs = breadcrumbsOpt): Layer

  def removeAxisFromTensorDesc(axis: Int): Layer =
    clone(newInTensorDescs = inTensorDescs.map(td => td.copy(shape = Shapes.dropAxis(td.shape, axis))))

  override def toString: String = s"${kind()}(${id()})"
  override def hashCode: Int = id().hashCode
}

/** Input port `index` of `layer`; equal by (layer, index). */
case class LayerIn(layer: Layer, index: Int) {
  def tensorDesc: TensorDesc = layer.inTensorDescs(index)
  def shape: ShapeScala = tensorDesc.shape
  def qtype(): Xtype = tensorDesc.qtype
  /**
   * The meaning of each axis that the layer reads on this port: a convolution's filters in their
   * layout, MatMulBias weights as (in, out) or transposed, a bias of either with its out channels
   * last; none for any other input.
   */
  def expectedSemantics: Semantics = this match {
    case LayerIn(c: Conv2dLike, 1) => if (c.filterLayout.isEmpty) Conv2D.defaultFilterLayout(c.dataFormat) else c.filterLayout
    case LayerIn(m: MatMulBias, 1) => if (m.transposeWeights) Semantics.of(OUT_CHANNELS, IN_CHANNELS) else Semantics.of(IN_CHANNELS, OUT_CHANNELS)
    case LayerIn(_: Conv2dLike | _: MatMulBias, 2) => Semantics.of(Seq.fill(shape.size - 1)(AMBIGUOUS) :+ OUT_CHANNELS: _*)
    case _ => NoSemantics
  }
  def tid: String = s"${layer.id()}:in$index"
  def actual: LayerIn = this
}

/** Output port `index` of `layer`. Its toString is its tensor id: "<layer id>" for output 0, "<layer id>:<index>" after. */
abstract class LayerOut {
  def layer: Layer
  def index: Int
  def tensorDesc: TensorDesc
  /** The port name; "scratch" marks a scratch output. */
  def id: String
  def shape: ShapeScala = tensorDesc.shape
  def qtype(): Xtype = tensorDesc.qtype
  def tensorId: String =
    if (id == Scratch.name) Scratch.scratchNamer(layer.id()) else if (index == 0) layer.id() else s"${layer.id()}:$index"
  def tid: String = tensorId
  def fid: String = tensorId
  def actual: LayerOut = this
  def logicalSize: Int = shape.product
  override def toString: String = tensorId
}

case class SimpleLayerOut(layer: Layer, index: Int, tensorDesc: TensorDesc, id: String) extends LayerOut

/** An Fln-level output port standing for the inner layer's `actual` port. */
abstract class LayerOutProxy extends LayerOut {
  def tensorDesc: TensorDesc = actual.tensorDesc
  def id: String = actual.id
  override def tensorId: String = actual.tensorId
}

/** Where a layer came from; metadata only. */
case class Breadcrumbs(expectedId: String, fixed: Boolean, exact: Boolean)

/** Layers applied element by element, the other inputs broadcast onto input 0. */
trait ElementwiseLayer

/** Layers that can absorb a following addition of a constant. */
trait AddValueLayer {
  def withAddValue(v: Double): Layer with AddValueLayer
}

/** Marks layers that need a scratch tensor. */
trait Scratch

object Scratch {
  val name = "scratch"
  val defaultScratchShape: ShapeScala = ShapeScala(1)
  def scratchNamer(id: String): String = s"$id:$name"
  def scratchTensorId(l: Layer): String = scratchNamer(l.id())
  def scratchLo(l: Layer): LayerOut = SimpleLayerOut(l, l.outputs.size, TensorDesc(defaultScratchShape), name)
  /** The scratch DevNull taking l's scratch tensor, wrapped in its own Fln. */
  def scratchFln(l: Layer): SingletonFln = {
    val dn = new DevNull(scratchNamer(l.id()), false, IndexedSeq(scratchLo(l).tensorDesc), isScratch = true)
    SingletonFln(dn, dn.id())
  }
}
