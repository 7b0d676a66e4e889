/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.layers): layout helpers,
 * tiling configs and the shared shape rules of the layers, written from the converter's callers.
 */
package altair.dnn.common.model.layers

import altair.dnn.common.tensor.ShapeScala
import uni.model.model.uni.layer.DataFormat
import altair.dnn.common.model.net.LayerEdge
import uni_extensions.common.FeSemantic
import uni_extensions.common.FeSemantic.Semantics

object DataFormatScala {
  /** Axes of the 3-D layout: HWC is (0, 1, 2), CHW is (1, 2, 0) for (h, w, ch). */
  implicit class DataFormatOps(df: DataFormat) {
    def hAxis: Int = Shapes.axes(df, 3)._1
    def wAxis: Int = Shapes.axes(df, 3)._2
    def chAxis: Int = Shapes.axes(df, 3)._3
  }

  /** The meaning of each axis of the const feeding e, as its consumer reads it (LayerIn.expectedSemantics). */
  def getConstLayout(e: LayerEdge): Semantics = e.layerTargetIn().expectedSemantics
}

object FeLayout {
  implicit class SemanticsOps(s: Semantics) {
    def outChIdx: Int = s.indexOf(FeSemantic.OUT_CHANNELS)
  }
}

/** Pad lists hold one (before, after) pair per axis. */
object HwcToChw {
  def padListToChw(l: List[Int]): List[Int] = l.slice(4, 6) ++ l.take(4)
  def reorderShapeListToCHW(l: List[Int]): List[Int] = l(2) :: l.take(2)
}

object ChwToHwc {
  def padListToHwc(l: List[Int]): List[Int] = l.drop(2) ++ l.take(2)
}

/** Begin and end coordinates of a tile; `end` is inclusive. */
case class SliceConfig(begin: IndexedSeq[Int], end: IndexedSeq[Int])

case class IndexedSliceConfig(id: String, index: Int, total: Int, cfg: SliceConfig) {
  def begin: IndexedSeq[Int] = cfg.begin
  def inclusiveEnd: IndexedSeq[Int] = cfg.end
}

object IndexedSliceConfig {
  /** The original tile with the common span. */
  def apply(original: IndexedSliceConfig, common: IndexedSliceConfig): IndexedSliceConfig = original.copy(cfg = common.cfg)

  /** The smallest span covering every config, under the first one's id and index. */
  def common(cfgs: List[IndexedSliceConfig]): IndexedSliceConfig = {
    val begin = cfgs.map(_.begin).reduce((a, b) => a.zip(b).map { case (x, y) => math.min(x, y) })
    val end = cfgs.map(_.inclusiveEnd).reduce((a, b) => a.zip(b).map { case (x, y) => math.max(x, y) })
    cfgs.head.copy(cfg = SliceConfig(begin, end))
  }
}

sealed abstract class ResizeMethods

object ResizeMethods {
  case object bilinear extends ResizeMethods
}

/** Shape rules shared by the layers. */
private[layers] object Shapes {
  /** (h, w, ch) axes of a `rank`-D shape whose last three axes follow df. */
  def axes(df: DataFormat, rank: Int): (Int, Int, Int) = df match {
    case DataFormat.HWC => (rank - 3, rank - 2, rank - 1)
    case DataFormat.CHW => (rank - 2, rank - 1, rank - 3)
  }

  def norm(axis: Int, rank: Int): Int = if (axis < 0) axis + rank else axis

  def dropAxis(s: ShapeScala, axis: Int): ShapeScala = ShapeScala(s.patch(axis, Nil, 1))

  /** Output length of a window of size k, dilation d and stride s over a padded axis. */
  def window(in: Int, k: Int, s: Int, before: Int, after: Int, d: Int): Int =
    Math.floorDiv(in + before + after - ((k - 1) * d + 1), s) + 1

  /** Numpy broadcasting, shapes aligned on the right. */
  def broadcast(shapes: Seq[ShapeScala]): ShapeScala = {
    val rank = shapes.map(_.size).max
    ShapeScala((0 until rank).map { i =>
      val dims = shapes.flatMap(s => s.lift(s.size - rank + i))
      dims.find(_ != 1).getOrElse(1)
    })
  }

  /** The shape with its spatial axes set to size (height, width). */
  def resized(s: ShapeScala, df: DataFormat, size: (Int, Int)): ShapeScala = {
    val (h, w, _) = axes(df, s.size)
    s.replaceElem(h, size._1).replaceElem(w, size._2)
  }

  def concat(shapes: Seq[ShapeScala], axis: Int): ShapeScala = {
    val a = norm(axis, shapes.head.size)
    shapes.head.replaceElem(a, shapes.map(_(a)).sum)
  }
}
