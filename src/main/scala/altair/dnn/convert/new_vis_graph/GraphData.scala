package altair.dnn.convert.new_vis_graph

import java.io.File

import altair.dnn.common.model.net.{Fln, FlnNet}
import altair.graph.lib.graph.GraphLike
import conversion.TaskConvertNetConfig
import k_common.FileTools.absoluteDir
import k_common.MemoryFormatter
import uni_extensions.common.allocation.AllocatorResult

import scala.jdk.CollectionConverters._

/**
 * The FLN visualisation file of net and the per-Fln properties it shows. The file is
 * "<net>_fln<suffix>.json" in dir, like writeLayer's "<net>_layer<suffix>.json".
 */
class GraphData(net: FlnNet, val graph: GraphLike[Fln], allocator: AllocatorResult, dir: File, suffix: String,
                cfg: TaskConvertNetConfig) {

  val file: String = s"${net.name}_fln${suffix}.json"

  // An empty dir resolves to the working directory, so the path always has a parent.
  val fileFullPath: String = absoluteDir(dir) + File.separator + file

  private val mf = MemoryFormatter(cfg.reportMemoryUnit)

  // The allocator has one cut per scheduled Fln, named by it; its index is the Fln's 1-based step.
  private val cuts = allocator.cutData.asScala.map(c => c.layerCutId -> c).toMap

  private val placed = allocator.allocationData.asScala.map(a => a.layerOutId -> a).toMap

  private def quoted(s: String) = "\"" + s + "\""

  /**
   * Sizes are written in the configured report unit. An Fln without a cut (one the schedule leaves
   * out) gets step -1 and cut size 0; outputs without an allocation entry (consts) are left out.
   */
  val genericProperties: Seq[PropertyExtractor[Fln]] = Seq(
    PropertyExtractor[Fln]("scheduleStep", n => cuts.get(n.t.id).fold(-1)(_.index).toString),
    PropertyExtractor[Fln]("cutSize", n => quoted(mf.format(cuts.get(n.t.id).fold(0)(_.cutSize)))),
    PropertyExtractor[Fln]("dynamicMemory", n => quoted(mf.format(net.calcDynamicSize(n.t)))),
    PropertyExtractor[Fln]("staticMemory", n => quoted(mf.format(net.calcStaticSize(n.t)))),
    PropertyExtractor[Fln]("allocations", n => n.t.outputs.flatMap(o => placed.get(o.tensorId)).map(a =>
      s"""{"tensor": "${a.layerOutId}", "addr": ${a.addr}, "size": ${quoted(mf.format(a.size))}}""").mkString("[", ", ", "]")))
}
