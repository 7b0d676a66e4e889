package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.model.net.FlnNet

/**
 * A pass that rewrites a FlnNet into a new one: the Fln counterpart of LayerReplacer.
 */
trait FlnReplacer {
  def replace(net: FlnNet): FlnNet
}
