package altair.dnn.convert.mem.scheduling

import altair.dnn.common.allocation.FlnScheduleLike
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{Fln, FlnNet}
import altair.dnn.convert.net.replace.flnreplacer.FlnOutputSyncReplacer
import altair.graph.lib.graph.GraphLike
import conversion.ConvertNetConfig

class Scheduler(val net: FlnNet)(implicit cfg: ConvertNetConfig) {

  //the net without the output sync node, which is used for scheduling
  private val netWithOutSync = new FlnOutputSyncReplacer(cfg.inputPersistency).replace(net)

  /**
   * Must stay lazy: it reads scheduler and dynamicSchedule, which are initialised further down, so
   * a strict val would find them still null during construction.
   */
  lazy val flnSchedule: FlnScheduleLike = calcFlnSchedule(netWithOutSync)

  private val scheduler = FlnScheduler(
    netWithOutSync.flnGraph,
    (l: Layer) => netWithOutSync.calcDynamicSize(l),
    (lo: LayerOut) => netWithOutSync.dynamicMemSize(lo),
    cfg.astarIterations,
    cfg.astarSteps,
    cfg.astarMargin)

  //schedule fln graph
  private val dynamicSchedule = scheduler.schedule
    .filter((f) => f.id != Output.OUTPUT_SYNC_NAME)

  /**
    * Combines the static (singleton constant) nodes with the dynamic schedule
    * @param scheduleNet the same schedule net as the schedule was made for
    * @return finalized calcSchedule
    */
  private def calcFlnSchedule(scheduleNet: FlnNet): FlnScheduleLike = {

    //collect all static nodes and sort them by their id
    val staticSchedule = collectStaticFlns(scheduleNet).sortBy(fln => {
      // Id order makes the static prefix deterministic.
      fln.id
    })

    //TODO actually schedule static nodes

    val completeSchedule = staticSchedule ::: dynamicSchedule

    new FlnScheduleLike {
      override val schedule: List[Fln] = completeSchedule

      // Graph comes from the original net, including the output sync node, while the schedule was
      // built on netWithOutSync and omits that node.
      override val graph: GraphLike[Fln] = Scheduler.this.net.flnGraph
    }
  }

  private def collectStaticFlns(net : FlnNet) = {
    net.flnGraph.nodesVals
      .filter(fln => scheduler.isSingletonConst(fln))
  }
}

object Scheduler {

  def apply(net: FlnNet)(implicit cfg: ConvertNetConfig): Scheduler = {
    new Scheduler(net)
  }

}
