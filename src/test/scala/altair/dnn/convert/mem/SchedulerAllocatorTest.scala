package altair.dnn.convert.mem

import altair.dnn.common.model.layers.{Concat, DevNull, Output, Relu, Sigmoid, Split}
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.convert.TestNets.{allocate, cfg, const, e, fln, in, info, mulNet, ph, sink}
import altair.dnn.convert.mem.allocation.AllocatorHelper
import altair.dnn.convert.mem.scheduling.{FlnScheduler, Scheduler}
import altair.graph.lib.graph.SingletonGraph
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SchedulerAllocatorTest {

  @Test def schedulesEveryFlnOnceAfterItsProducersWithTheConstsFirst(): Unit = {
    val net = mulNet()
    val flnSchedule = Scheduler(net)(cfg()).flnSchedule
    val ids = flnSchedule.schedule.map(_.id)
    // Every Fln of the net once, and not the output sync the scheduler adds for its search.
    assertEquals(net.flnGraph.nodesVals().map(_.id).sorted, ids.sorted)
    assertEquals(List("c", "w"), ids.take(2))
    val pos = flnSchedule.schedule.zipWithIndex.toMap
    net.flnGraph.edges().foreach(e => assertTrue(pos(e.source.t) < pos(e.target.t), s"$e in $ids"))
  }

  // A graph of one Fln has no edge: A* is skipped and that Fln is the schedule.
  @Test def schedulesASingletonGraphWithoutSearching(): Unit = {
    val only = mulNet().flnGraph.nodesVals().head
    assertEquals(List(only), FlnScheduler(SingletonGraph(only), _ => 0, _ => 0, 1, 1, 0.0).schedule)
  }

  // A Split fed by a const alone is a source of the search with two outputs: the consumers of both run.
  @Test def schedulesTheConsumersOfEveryOutputOfASource(): Unit = {
    val c = const("c", 4, 6)
    val s = new Split("s", 1, List(2, 4), in(c), info() ++ info())
    val Seq(a, b) = Seq(0, 1).map(i => new Relu(s"r$i", IndexedSeq(s.outputs(i).tensorDesc), IndexedSeq()))
    val net = fln(e(c, s), LayerEdge(s.outputs(0), a.inputs(0)), LayerEdge(s.outputs(1), b.inputs(0)), e(a, sink(a)), e(b, sink(b)))
    val ids = Scheduler(net)(cfg()).flnSchedule.schedule.map(_.id)
    assertEquals(List("c", "s"), ids.take(2))
    assertEquals(List("r0", "r0_out0", "r1", "r1_out0"), ids.drop(2).sorted)
  }

  // The branches joined by a Concat form a diamond: its chains run whole, in the Concat's input
  // order, and a DevNull runs right after its producer.
  @Test def runsTheChainsOfADiamondOneAfterAnother(): Unit = {
    val in = ph("in", 8, 8, 4)
    val td = IndexedSeq(in.outTensorDesc)
    val Seq(m, a, b) = Seq("m", "a", "b").map(new Relu(_, td, IndexedSeq()))
    val Seq(a2, b2) = Seq("a2", "b2").map(new Sigmoid(_, td, IndexedSeq()))
    val (cat, dn, out) = (new Concat("cat", 2, td ++ td, IndexedSeq()), DevNull("dn", false, td), new Output("out", td))
    val net = fln(e(in, m), e(m, a), e(m, b), e(a, a2), e(b, b2), e(b2, cat), e(a2, cat, 1), e(cat, out), e(m, dn))
    val ids = Scheduler(net)(cfg()).flnSchedule.schedule.map(_.id)
    assertEquals(List("in", "m", "dn", "b", "b2", "a", "a2", "cat", "out"), ids)
  }

  // Mirrors the legacy path of DnnConvert's AllocationsStep, with and without persisted inputs.
  @Test def allocatesAlignedAddressesThatLiveTensorsDoNotShare(): Unit = for (persist <- Seq(false, true)) {
    val (net, config) = (mulNet(), cfg(persistInput = persist))
    val (flnSchedule, result) = allocate(net, config)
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
