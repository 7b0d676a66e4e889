package altair.dnn.convert.net.replace

import altair.dnn.common.model.net.LayerNet

/**
 * A pass that rewrites a LayerNet into a new one.
 */
trait LayerReplacer extends ReplacerLike {
  def replace(net: LayerNet): LayerNet
}
