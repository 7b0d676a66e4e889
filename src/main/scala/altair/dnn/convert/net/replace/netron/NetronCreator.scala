/*
 * Renders a net, its schedule and a memory report into a pbtxt text graph through
 * NetronGraphModel, and saves it in the output directory.
 */
package altair.dnn.convert.net.replace.netron

import java.io.File

import altair.dnn.common.allocation.FlnScheduleLike
import altair.dnn.common.model.net.FlnNet
import altair.dnn.convert.new_vis_graph.NewVisGraphUtils
import k_common.FileTools

case class NetronCreator(outputDir: File, suffix: String) {

  def write(net: FlnNet, flnSchedule: FlnScheduleLike, memReport: String): String = {
    val dir = FileTools.absoluteDir(this.outputDir)
    // The returned value is only the file name, net name plus suffix, relative to dir, not a full
    // path.
    val fileName: String = net.name + this.suffix + ".pbtxt"
    val contentString: String = NetronGraphModel(net, flnSchedule, memReport).parseGraph()
    NewVisGraphUtils.writeFile(new File(dir, fileName), contentString)
    fileName
  }
}
