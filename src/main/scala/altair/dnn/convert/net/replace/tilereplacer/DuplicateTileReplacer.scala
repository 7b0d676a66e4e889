package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.model.layers.Layer
import altair.graph.lib.graph.Node

object DuplicateTileReplacer {

  /**
   * Factory that passes its arguments to the constructor unchanged.
   */
  def apply(start: Node[Layer],
            end: Node[Layer],
            totalTiles: Int,
            tilingAxis: Short): DuplicateTileReplacer =
    new DuplicateTileReplacer(start, end, totalTiles, tilingAxis)
}
