package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.model.layers.{IndexedSliceConfig, Layer, SliceConfig}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.Edge
import helpers.Cfg2d

/**
 * Coordinates from these helpers are inclusive, with one entry per axis. Subclasses supply
 * breakDownsForLayer.
 */
abstract class LayerBreakdownCalculator {

  /**
   * Calculates the global configuration to be applied to all tiles, serving as the common configuration between them.
   *
   * @param layer
   *   the layer from the model being adapted.
   * @param tileIndex
   *   the index of the tile in question.
   * @param totalTiles
   *   the total number of tiles that will be produced for the layer.
   * @param inEdge
   *   the edge from the previous layer into layer.
   * @return
   *   an indexed slice config used as a common config to be used by all tiles.
   */
  def calculateGlobalConfig(layer: Layer, tileIndex: Int, totalTiles: Int, inEdge: Edge[Layer]): IndexedSliceConfig = {
    // The begin is all zeros at the rank of the target input and the end is its shape, so the
    // config covers the whole input for every tileIndex. A non-LayerEdge inEdge throws
    // ClassCastException.
    IndexedSliceConfig(
      layer.id,
      tileIndex,
      totalTiles,
      SliceConfig(
        IndexedSeq.fill[Int](inEdge.asInstanceOf[LayerEdge].layerTargetIn.shape.size)(0),
        inEdge.asInstanceOf[LayerEdge].layerTargetIn.shape
      )
    )
  }

  /**
   * @param nextStart
   *   The starting tile co-ordinates of the tile in units of tiling size.
   * @param cfg
   *   The configuration of the current layer.
   * @param tilingAxis
   *   The axis that tiling is performed on,
   * @return
   *   a co-ordinate in the form (c, y, x) of the starting window position the tile to process.
   */
  def calcWindowedStartCoordinates(nextStart: IndexedSeq[Int], cfg: Cfg2d, tilingAxis: Short): IndexedSeq[Int] = {
    // The result keeps the rank of nextStart. Every axis other than tilingAxis starts at 0.
    nextStart.zipWithIndex.map {
      case (s, axis) if tilingAxis == axis =>
        // Example: stride 2, left pad 1, tile start 3 gives 2*3-1 = 5. A start of 0 gives -1,
        // which is clamped to 0 because the padding covers that position.
        Math.max(cfg.sw * s - cfg.pl, 0)
      case _ => 0
    }
  }

  /**
   * @param index
   *   The index of the tile along the active tiling axis
   * @param nextEnd
   *   The end tile co-ordinated of the tiles in units of tiling size.
   * @param cfg
   *   The convolution-like layer configuration.
   * @param layerShape
   *   The shape of the tile-effected input to the current layer.
   * @param tilingAxis
   *   The axis that tiling is performed on.
   * @return
   *   co-ordinate in the form (c, y, x) of the ending window position the tile to process.
   */
  def calcEndWindowedCoordinates(index: Int,
                                 nextEnd: IndexedSeq[Int],
                                 cfg: Cfg2d,
                                 layerShape: IndexedSeq[Int],
                                 tilingAxis: Short): IndexedSeq[Int] = {
    nextEnd.zipWithIndex.map {
      case (s, axis) if tilingAxis == axis =>
        // The fence post detail of this equation is paramount to get proper tile adapations for a variety of input spatial
        // dimensions, window size and window strides.
        // In a conv/pooling case, tile N must create a 'virtual' version of its input. This allows downstream tiles
        // to always use the same 'virtual' window offsets for all sorts of windows and strides.
        //
        // First Term
        // tile input's starting coordinate (inclusive) + steps taken by window.
        //
        // We use stride windows stepped = `tiling size` - 1. Two things to note here. First, the notion of a tile size
        // along a given axis must take into account the window size (e.g. a 2x1 tiling of 8x8 input with 3x3 kernel
        // should have tile1.x size of 4 + #padding). Second, the termination condition of a sliding window is when
        // there is insufficient data for the kernel to touch.
        //
        // i.e. take a 1D example of an input array of size 4, a kernel size 2, stride 1, and no padding. This would yield
        // a convolution size of 3. The windows offsets would be [0,1,2] -- at index 3, you would have an incomplete
        // window.
        //
        // When tiling this, in the general case, we cannot assume that an incomplete window for sub-tile N is incomplete
        // in the equivalent volume in the full input to a layer. Hence, we 'virtualize' an input space (using padding) such
        // that the same number of windows for sub-tile N is the same as the equiv. volume in full input to the layer.
        //
        // This math generalizes as window-size > 1x1. As the kernel increases in size, we need to use more information from
        // the previous tile to make convolutions touching the boundary work.
        //
        // This math generalizes to strides > 1. See notes below on second term.
        val firstTerm = cfg.sw * s + cfg.kw - 1

        // Second term
        // How much padding is used up by the left-edge of the current tile.
        //
        // If this tile starts in the left-pad, then we know how much padding MUST be used in this current tile and not
        // future ones
        val secondTerm = cfg.pl

        // Example: stride 1, kernel 3, left pad 1, tile end 3 on an input of 8 gives 3+3-1-1 = 4,
        // then min(4, 7) = 4. The clamp keeps the window end inside the input.
        Math.min(firstTerm - secondTerm, layerShape(tilingAxis) - 1)
      // Axes that are not tiled span their full extent. layerShape needs at least as many axes as
      // nextEnd.
      case (_, axis) => layerShape(axis) - 1
    }
  }

  /**
   *
   * @return
   *   a breakdown of the layer and the shape/type of tiles it requires from its previous layers.
   */
  def breakDownsForLayer(): LayerInputBreakdowns

}
