/*
 * Chains a fixed list of reshape-related replacers over a layer network, each working on the
 * previous one's output, then refreshes the result.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.net.LayerNet
import uni_extensions.logging.LoggingKt.Logger

case class ReshapeRemoverReplacers() extends LayerReplacer:
  override def replace(net: LayerNet): LayerNet = 
    Logger.debug("Performing reshape optimization replacement")
    // The sequence squasher appears twice, so it runs again after the elementwise replacer.
    val replacers = List(
      ExpandDimsToReshapeReplacer(),
      ReshapeSqueezeFinderReplacer(),
      ReshapeFinderReplacer(),
      ReshapeSequenceSquasherReplacer(),
      ReshapeElementwiseReplacer(),
      ReshapeSequenceSquasherReplacer(),
    )
    replacers.foldLeft(net)((n, r) => r.replace(n)).refresh()
