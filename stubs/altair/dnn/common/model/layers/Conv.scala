/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.layers): convolutions and
 * pooling, written from the converter's callers.
 */
package altair.dnn.common.model.layers

import altair.dnn.common.model.layers.DataFormatScala.DataFormatOps
import altair.dnn.common.tensor.{ShapeScala, TensorDesc}
import helpers.{Cfg2d, Pad2dCfg}
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSemantic
import uni_extensions.common.FeSemantic.{HEIGHT, IN_CHANNELS, OUT_CHANNELS, Semantics, WIDTH}

/**
 * A 2-D convolution over input 0 with the filters of input 1 and the bias of input 2. The filter
 * axes follow filterLayout, or the data format's default layout when it is empty: HWC filters are
 * [kh, kw, cin, cout], CHW filters [cout, cin, kh, kw]. The kernel size comes from the filters.
 */
abstract class Conv2dLike(id: String, val groups: Int, val cfg: Cfg2d, val dataFormat: DataFormat, val filterLayout: Semantics,
                          inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  lazy val filters: LayerIn = inputs(1)
  lazy val bias: LayerIn = inputs(2)
  def chAxis: Int = dataFormat.chAxis

  private def filterIdx(s: FeSemantic): Int = filterLayout.indexOf(s) match {
    case -1 => Conv2D.defaultFilterLayout(dataFormat).indexOf(s)
    case i => i
  }
  def filterKhIdx: Int = filterIdx(HEIGHT)
  def filterKwIdx: Int = filterIdx(WIDTH)
  def filterInChIdx: Int = filterIdx(IN_CHANNELS)
  def filterOutChIdx: Int = filterIdx(OUT_CHANNELS)

  private def filterShape: Option[ShapeScala] = inTensorDescs.lift(1).map(_.shape)
  def kh: Int = filterShape.fold(cfg.kh)(_(filterKhIdx))
  def kw: Int = filterShape.fold(cfg.kw)(_(filterKwIdx))

  def addPadding(p: Pad2dCfg): Conv2dLike

  protected def padded(p: Pad2dCfg): Cfg2d =
    cfg.copy(pt = cfg.pt + p.pads(0), pb = cfg.pb + p.pads(1), pl = cfg.pl + p.pads(2), pr = cfg.pr + p.pads(3))

  /** Output length of one spatial axis. */
  protected def spatialOut(in: Int, k: Int, s: Int, before: Int, after: Int, d: Int): Int

  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = {
    val in = inputShape
    val (h, w, c) = Shapes.axes(dataFormat, in.size)
    val co = filterShape.fold(in(c))(_(filterOutChIdx))
    outDescs(IndexedSeq(ShapeScala(in
      .updated(h, spatialOut(in(h), kh, cfg.sh, cfg.pt, cfg.pb, cfg.rh))
      .updated(w, spatialOut(in(w), kw, cfg.sw, cfg.pl, cfg.pr, cfg.rw))
      .updated(c, co))))
  }
}

/** A convolution; addValue is a constant added to its quantized output. */
class Conv2D(id: String, groups: Int, cfg: Cfg2d, dataFormat: DataFormat, filterLayout: Semantics, inTensorDescs: InDescs,
             outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None, val addValue: Double = 0.0)
    extends Conv2dLike(id, groups, cfg, dataFormat, filterLayout, inTensorDescs, outTensorInfo, breadcrumbsOpt) with AddValueLayer {
  protected def spatialOut(in: Int, k: Int, s: Int, before: Int, after: Int, d: Int): Int = Shapes.window(in, k, s, before, after, d)

  def addPadding(p: Pad2dCfg): Conv2D =
    new Conv2D(id, groups, padded(p), dataFormat, filterLayout, inTensorDescs, outTensorInfo, breadcrumbsOpt, addValue)
  def withAddValue(v: Double): Conv2D =
    new Conv2D(id, groups, cfg, dataFormat, filterLayout, inTensorDescs, outTensorInfo, breadcrumbsOpt, addValue + v)
  override def clone(newInTensorDescs: InDescs, overrideOutputs: OutInfos, newLayerId: String, breadcrumbs: Crumbs): Conv2D =
    new Conv2D(newLayerId, groups, cfg, dataFormat, filterLayout, newInTensorDescs, overrideOutputs, breadcrumbs, addValue)
}

object Conv2D {
  def unapply(c: Conv2D): Option[(String, Int, Cfg2d, DataFormat, Semantics, InDescs, OutInfos, Crumbs)] =
    Some((c.id(), c.groups, c.cfg, c.dataFormat, c.filterLayout, c.inTensorDescs, c.outTensorInfo, c.breadcrumbsOpt))

  /** The layout that filters fed from a matrix multiplication take: [kh, kw, cin, cout]. */
  val inputFiltersExpectedSemantics: Semantics = Semantics.of(HEIGHT, WIDTH, IN_CHANNELS, OUT_CHANNELS)
  def defaultFilterLayout(df: DataFormat): Semantics = df match {
    case DataFormat.HWC => Semantics.of(HEIGHT, WIDTH, IN_CHANNELS, OUT_CHANNELS)
    case DataFormat.CHW => Semantics.of(OUT_CHANNELS, IN_CHANNELS, HEIGHT, WIDTH)
  }
  def filterOutChIdx(df: DataFormat): Int = defaultFilterLayout(df).indexOf(OUT_CHANNELS)
}

/**
 * A transposed convolution, read as a convolution over the input upsampled by the stride, with
 * cfg's pads and dilation; at stride 1 it has the shape of the Conv2D of the same cfg.
 */
class Conv2DTranspose(id: String, groups: Int, cfg: Cfg2d, dataFormat: DataFormat, filterLayout: Semantics,
                      inTensorDescs: InDescs, outTensorInfo: OutInfos, breadcrumbsOpt: Crumbs = None)
    extends Conv2dLike(id, groups, cfg, dataFormat, filterLayout, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  protected def spatialOut(in: Int, k: Int, s: Int, before: Int, after: Int, d: Int): Int =
    Shapes.window((in - 1) * s + 1, k, 1, before, after, d)

  def replacedByConv2D: Boolean = cfg.sh == 1 && cfg.sw == 1

  def addPadding(p: Pad2dCfg): Conv2DTranspose =
    new Conv2DTranspose(id, groups, padded(p), dataFormat, filterLayout, inTensorDescs, outTensorInfo, breadcrumbsOpt)

  /** The same layer reading its filters in layout s; the filter description is transposed to match. */
  def withFilterLayout(s: Semantics): Conv2DTranspose = {
    val layout = if (filterLayout.isEmpty) Conv2D.defaultFilterLayout(dataFormat) else filterLayout
    val f = inTensorDescs(1)
    val filterDesc = f.copy(shape = ShapeScala((0 until s.size).map(i => f.shape(layout.indexOf(s(i))))))
    new Conv2DTranspose(id, groups, cfg, dataFormat, s, inTensorDescs.updated(1, filterDesc), outTensorInfo, breadcrumbsOpt)
  }

  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): Conv2DTranspose =
    new Conv2DTranspose(newId, groups, cfg, dataFormat, filterLayout, newInTensorDescs, outTensorInfo, breadcrumbs)
}

/** Max pooling with cfg's window; channels are kept. */
class MaxPool(id: String, val cfg: Cfg2d, val dataFormat: DataFormat, inTensorDescs: InDescs, outTensorInfo: OutInfos,
              breadcrumbsOpt: Crumbs = None)
    extends Layer(id, inTensorDescs, outTensorInfo, breadcrumbsOpt) {
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = {
    val in = inputShape
    val (h, w, _) = Shapes.axes(dataFormat, in.size)
    outDescs(IndexedSeq(ShapeScala(in
      .updated(h, Shapes.window(in(h), cfg.kh, cfg.sh, cfg.pt, cfg.pb, cfg.rh))
      .updated(w, Shapes.window(in(w), cfg.kw, cfg.sw, cfg.pl, cfg.pr, cfg.rw)))))
  }
  override def clone(newInTensorDescs: InDescs, outTensorInfo: OutInfos, newId: String, breadcrumbs: Crumbs): MaxPool =
    new MaxPool(newId, cfg, dataFormat, newInTensorDescs, outTensorInfo, breadcrumbs)
}
