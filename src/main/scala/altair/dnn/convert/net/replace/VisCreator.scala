/*
 * Net action that, when enabled, writes a layer visualization file of the net into a directory and
 * returns the net unchanged; VisCreator only forwards its arguments.
 */
package altair.dnn.convert.net.replace

import java.io.File

import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.model.net.action.LayerNetAction
import altair.dnn.convert.new_vis_graph.NewVisGraphUtils
import uni_extensions.logging.LoggingKt.Logger

object VisCreator {
  def apply(run: Boolean, outputDir: File, suffix: String, cleanConsts: Boolean): RegVisCreator = {
    RegVisCreator(run, outputDir, suffix, cleanConsts)
  }
}

case class RegVisCreator(run: Boolean, outputDir: File, suffix: String, cleanConsts: Boolean) extends LayerNetAction {
  override def execute(net: LayerNet): LayerNet = {
    // Writing is skipped when run is false or outputDir is null; the same net is returned either
    // way.
    if (run && outputDir != null) {
      val layerVisFile = NewVisGraphUtils.writeLayer(net, outputDir.toString(), suffix, cleanConsts)
      Logger.debug(s"Wrote layer visualization file: '$layerVisFile'")
    }
    net
  }
}
