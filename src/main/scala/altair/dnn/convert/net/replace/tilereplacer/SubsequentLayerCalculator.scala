package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.model.layers.{Const, Conv2D, IndexedSliceConfig, Layer, MaxPool, Pad, SliceConfig}
import altair.dnn.common.model.layers.DataFormatScala.DataFormatOps
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{GraphLike, Node}
import helpers.Cfg2d
import uni.model.model.uni.layer.DataFormat

object SubsequentLayerCalculator {

  /**
   * Factory that passes its arguments through unchanged. The order and contents of
   * commonConfigsForNextLayer are not checked here.
   */
  def apply(layerGraph: GraphLike[Layer],
            layer: Node[Layer],
            commonConfigsForNextLayer: List[IndexedSliceConfig],
            totalTiles: Int,
            tilingAxis: Short): SubsequentLayerCalculator =
    new SubsequentLayerCalculator(
      layerGraph = layerGraph,
      layer = layer,
      commonConfigsForNextLayer = commonConfigsForNextLayer,
      totalTiles = totalTiles,
      tilingAxis = tilingAxis
    )
}

/**
 * Breaks a layer of the tiled region down into the input tiles it needs: one IndexedSliceConfig per
 * output tile and per in-edge, under the output tile's index. The output tiles are given
 * (commonConfigsForNextLayer, sorted by index). Each is projected back through the layer's window
 * along tilingAxis; the other axes span their whole input. Edges from Const layers get no
 * breakdown: every tile reads the whole constant.
 */
class SubsequentLayerCalculator(layerGraph: GraphLike[Layer],
                                layer: Node[Layer],
                                commonConfigsForNextLayer: List[IndexedSliceConfig],
                                totalTiles: Int,
                                tilingAxis: Short) extends LayerBreakdownCalculator {

  override def breakDownsForLayer(): LayerInputBreakdowns = {
    val window = TileWindow.along(layer.t, tilingAxis)
    val breakdowns = layerGraph.inEdges(layer).filterNot(_.source.t.isInstanceOf[Const]).map { edge =>
      val in = edge.asInstanceOf[LayerEdge].layerTargetIn
      edge -> InShapeBreakdown(commonConfigsForNextLayer.map { out =>
        val begin = calcWindowedStartCoordinates(out.begin, window, tilingAxis)
        val end = calcEndWindowedCoordinates(out.index, out.inclusiveEnd, window, in.shape, tilingAxis)
        IndexedSliceConfig(s"${layer.t.id}_in${in.index}_t${out.index}", out.index, totalTiles, SliceConfig(begin, end))
      })
    }
    LayerInputBreakdowns(breakdowns.toMap)
  }
}

/** The windows and tile spans shared by the calculators and DuplicateTileReplacer. */
private[tilereplacer] object TileWindow {
  private val pointwise = new Cfg2d(1, 1, 1, 1, 0, 0, 0, 0)

  /**
   * The layer's window along axis, in the width fields (kw, sw, pl, pr) that the coordinate helpers
   * read: a Conv2D or MaxPool window on its height or width axis, a Pad's 1-wide stride-1 window with
   * its pads along axis, a 1x1 stride-1 window otherwise.
   */
  def along(layer: Layer, axis: Short): Cfg2d = layer match {
    case c: Conv2D => along(c.cfg.copy(kh = c.kh, kw = c.kw), c.dataFormat, axis)
    case m: MaxPool => along(m.cfg, m.dataFormat, axis)
    case p: Pad =>
      pointwise.copy(pl = p.padsList.lift(2 * axis).getOrElse(0), pr = p.padsList.lift(2 * axis + 1).getOrElse(0))
    case _ => pointwise
  }

  private def along(cfg: Cfg2d, df: DataFormat, axis: Short): Cfg2d =
    if (axis == df.hAxis) new Cfg2d(cfg.kh, cfg.kh, cfg.sh, cfg.sh, cfg.pt, cfg.pb, cfg.pt, cfg.pb)
    else if (axis == df.wAxis) cfg
    else pointwise

  /** layer's output split along axis into totalTiles spans of (nearly) equal length, in tile order. */
  def evenTiles(layer: Layer, totalTiles: Int, axis: Short): List[IndexedSliceConfig] = {
    val shape = layer.outShape
    List.tabulate(totalTiles) { t =>
      val (b, e) = (shape(axis) * t / totalTiles, shape(axis) * (t + 1) / totalTiles - 1)
      val cfg = SliceConfig(shape.indices.map(a => if (a == axis) b else 0), shape.indices.map(a => if (a == axis) e else shape(a) - 1))
      IndexedSliceConfig(s"${layer.id}_t$t", t, totalTiles, cfg)
    }
  }
}
