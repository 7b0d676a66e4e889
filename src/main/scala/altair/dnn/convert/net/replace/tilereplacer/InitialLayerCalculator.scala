package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.model.layers.Layer
import altair.graph.lib.graph.{GraphLike, Node}

object InitialLayerCalculator {

  /**
   * Factory that passes every argument by name to the constructor, with no checks or defaults.
   */
  def apply(layerGraph: GraphLike[Layer],
            layer: Layer,
            totalTiles: Int,
            tilingAxis: Short): InitialLayerCalculator =
    new InitialLayerCalculator(
      layerGraph = layerGraph,
      layer = layer,
      totalTiles = totalTiles,
      tilingAxis = tilingAxis
    )
}

/**
 * Breaks the END layer of the tiled region down: its output is split along tilingAxis into
 * totalTiles even tiles, which are then projected back as for any later layer.
 */
class InitialLayerCalculator(layerGraph: GraphLike[Layer], layer: Layer, totalTiles: Int, tilingAxis: Short)
    extends SubsequentLayerCalculator(layerGraph, Node(layer), TileWindow.evenTiles(layer, totalTiles, tilingAxis),
                                      totalTiles, tilingAxis)
