package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.model.layers.{IndexedSliceConfig, Layer}
import altair.graph.lib.graph.{GraphLike, Node}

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
