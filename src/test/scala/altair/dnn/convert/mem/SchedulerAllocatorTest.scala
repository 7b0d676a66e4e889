package altair.dnn.convert.mem

import altair.dnn.common.model.layers.{Concat, DevNull, LayerOut, Output, Relu, Sigmoid}
import altair.dnn.convert.MemTestNets.{branchNet, cfg, flnNet, placeholder}
import altair.dnn.convert.mem.allocation.{Allocator, AllocatorHelper}
import altair.dnn.convert.mem.scheduling.Scheduler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SchedulerAllocatorTest {

  @Test def schedulesEveryFlnOnceAfterItsProducersWithTheConstsFirst(): Unit = {
    val net = branchNet()
    val flnSchedule = Scheduler(net)(cfg(persistInput = false)).flnSchedule
    val ids = flnSchedule.schedule.map(_.id)
    // Every Fln of the net once, and not the output sync the scheduler adds for its search.
    assertEquals(net.flnGraph.nodesVals().map(_.id).sorted, ids.sorted)
    assertEquals(List("c", "w"), ids.take(2))
    val pos = flnSchedule.schedule.zipWithIndex.toMap
    net.flnGraph.edges().foreach(e => assertTrue(pos(e.source.t) < pos(e.target.t), s"$e in $ids"))
  }

  // The branches joined by a Concat form a diamond: its chains run whole, in the Concat's input
  // order, and a DevNull runs right after its producer.
  @Test def runsTheChainsOfADiamondOneAfterAnother(): Unit = {
    val in = placeholder("in")
    val td = IndexedSeq(in.outTensorDesc)
    val Seq(m, a, b) = Seq("m", "a", "b").map(new Relu(_, td, IndexedSeq()))
    val Seq(a2, b2) = Seq("a2", "b2").map(new Sigmoid(_, td, IndexedSeq()))
    val (cat, dn, out) = (new Concat("cat", 2, td ++ td, IndexedSeq()), DevNull("dn", false, td), new Output("out", td))
    val net = flnNet((in, m, 0), (m, a, 0), (m, b, 0), (a, a2, 0), (b, b2, 0), (b2, cat, 0), (a2, cat, 1), (cat, out, 0), (m, dn, 0))
    val ids = Scheduler(net)(cfg(persistInput = false)).flnSchedule.schedule.map(_.id)
    assertEquals(List("in", "m", "dn", "b", "b2", "a", "a2", "cat", "out"), ids)
  }

  // Mirrors the legacy path of DnnConvert's AllocationsStep, with and without persisted inputs.
  @Test def allocatesAlignedAddressesThatLiveTensorsDoNotShare(): Unit = for (persist <- Seq(false, true)) {
    val (net, config) = (branchNet(), cfg(persist))
    val flnSchedule = Scheduler(net)(config).flnSchedule
    val result = new Allocator(net, flnSchedule, (lo: LayerOut) => net.dynamicMemSize(lo), config).getAllocatorResult()
    val placed = result.allocationData.asScala.map(d => d.layerOutId -> d).toMap
    // Every consumed tensor but the consts' (static memory) is placed.
    assertEquals(Set("in", "m", "a", "b", "br", "join", "m2"), placed.keySet)
    placed.values.foreach(d => assertEquals(0, d.addr % 32, s"$d"))
    val cuts = AllocatorHelper.getGraphCuts(net, flnSchedule, config)
    cuts.foreach { cut =>
      val live = cut.memElements.elements.toList.map(n => placed(n.t.layerOut.get.tensorId))
      for (x <- live; y <- live if x != y)
        assertTrue(x.addr + x.size <= y.addr || y.addr + y.size <= x.addr, s"$x overlaps $y (persist $persist)")
    }
    // A persisted input stays alive to the end, so no other tensor may reuse its place.
    val in = placed("in")
    if (persist) placed.values.filter(_ != in).foreach(d => assertTrue(d.addr >= in.addr + in.size || d.addr + d.size <= in.addr, s"$d reuses the input"))
    val info = result.allocationInfo
    assertEquals(cuts.map(_.memElements.weight).max, info.lowerCutBound)
    assertTrue(info.memory >= info.lowerCutBound, s"${info.memory} < ${info.lowerCutBound}")
  }
}
