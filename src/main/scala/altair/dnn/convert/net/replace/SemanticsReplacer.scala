/*
 * Applies the semantics replacer, then the const-adapter replacer, to the net in order, and
 * refreshes the result.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.net.LayerNet

case class SemanticsReplacer() extends LayerReplacer {
  override def replace(net: LayerNet): LayerNet = {
    val replacers: List[LayerReplacer] = List(SemanticsReplacerInternal(), ConstAdapterReplacer())
    replacers.foldLeft(net)((n, r) => r.replace(n)).refresh()
  }
}
