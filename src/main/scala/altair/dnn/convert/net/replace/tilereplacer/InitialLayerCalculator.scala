package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.model.layers.Layer
import altair.graph.lib.graph.GraphLike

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
