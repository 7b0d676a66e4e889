/*
 * When the tiling config names both a start and an end layer id, looks both up among the net's
 * non-constant layers, rewrites padding ahead of tiling, then duplicates the region between them
 * using the configured tile count and axis; otherwise the net is returned unchanged.
 */
package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.errors.{DnnRequire, InvalidTilingParamsMessage}
import altair.dnn.common.model.layers.{Const, Layer}
import altair.dnn.common.model.net.LayerNet
import altair.dnn.convert.net.replace.{ConvPadBeforeTileReplacer, LayerReplacer}
import conversion.TilingConfig

case class TileReplacer(tcfg: TilingConfig = TilingConfig.empty) extends LayerReplacer {
  override def replace(net: LayerNet): LayerNet = {
    // Check for conditions when tiling can not be applied at all -> return unchanged network
    if (tcfg.getTileStartId.nonEmpty && tcfg.getTileEndId.nonEmpty) {
      // Const layers are filtered out, so an id naming a Const layer is treated as not found.
      val nodes = net.layerGraph.topoSortDfs().filterNot(n => n.t.isInstanceOf[Const])
      // find keeps the first match in topological order if ids repeat.
      val startOption = nodes.find(n => n.t.id.equals(tcfg.getTileStartId))
      val endOption = nodes.find(n => n.t.id.equals(tcfg.getTileEndId))

      DnnRequire(startOption.nonEmpty, new InvalidTilingParamsMessage(s"Couldn't find tile start layer with id ${tcfg.getTileStartId}"))
      DnnRequire(endOption.nonEmpty, new InvalidTilingParamsMessage(s"Couldn't find tile end layer with id ${tcfg.getTileEndId}"))

      // These nodes come from the input net, before the padding rewrite produces the net that gets
      // tiled.
      val start = startOption.get
      val end = endOption.get

      // Fix padding before tiling
      val fixOverPadding = ConvPadBeforeTileReplacer().replace(net)
      // Tile the nodes
      new DuplicateTileReplacer(start, end, tcfg.getTileCount, tcfg.getTileAxis).replace(fixOverPadding)
    } else net
  }
}
