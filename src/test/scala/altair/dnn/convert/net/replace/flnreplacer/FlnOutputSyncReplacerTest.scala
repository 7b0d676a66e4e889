/*
 * Checks FlnOutputSyncReplacer on nets from TestNets. With Outputs present, it adds exactly one
 * output-sync sink and appends its edges after all of the net's original edges. The sink is fed,
 * in input-index order, by whatever feeds each Output, followed by the Placeholders' outputs when
 * persistInput is set. A net with no Output comes back as the same object, or is rejected when its
 * inputs must persist.
 */
package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.model.layers.{Output, Relu}
import altair.dnn.common.model.net.FlnEdge
import altair.dnn.convert.TestNets.{e, fln, in, mulNet, ph}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FlnOutputSyncReplacerTest {

  // The sync takes what feeds each Output, then with persistInput the Placeholders' outputs.
  @Test def addsTheOutputSyncAsTheOneSinkOfThatName(): Unit =
    // For mulNet, m2 is the only layer feeding an Output, so persist=false gives one sync input
    // and persist=true gives two, with "in" after m2.
    for ((persist, feeders) <- Seq(false -> List("m2"), true -> List("m2", "in"))) {
      val net = mulNet()
      val synced = FlnOutputSyncReplacer(persist).replace(net).flnGraph
      val sync = synced.sinks.filter(_.t.id == Output.OUTPUT_SYNC_NAME)
      assertEquals(1, sync.size)
      // The original edges must stay a prefix of the new edge list, so the replacer only appends
      // and never reorders or drops edges.
      assertEquals(net.flnGraph.edges(), synced.edges().take(net.flnGraph.edges().size))
      val inEdges = synced.inEdges(sync.head).collect { case e: FlnEdge => e }.sortBy(_.targetLayerIn.index)
      assertEquals(feeders, inEdges.map(_.sourceLayerOut.layer.id))
      // The sync's input indices are dense from 0, for example 0 and 1 when persisting, with no
      // gaps or duplicates.
      assertEquals(inEdges.indices.toList, inEdges.map(_.targetLayerIn.index))
      assertEquals(feeders.size, sync.head.t.inputs.size)
    }

  @Test def aNetWithoutOutputsIsKeptUnlessItsInputsMustPersist(): Unit = {
    val p = ph("in", 8, 8, 4)
    val net = fln(e(p, new Relu("r", in(p), IndexedSeq())))
    // assertSame, not assertEquals: with nothing to sync and nothing to persist, the replacer must
    // hand back the very same net rather than a copy.
    assertSame(net, FlnOutputSyncReplacer(false).replace(net))
    val ex = assertThrows(classOf[IllegalArgumentException], () => FlnOutputSyncReplacer(true).replace(net))
    assertTrue(ex.getMessage.contains("Cannot persist input since the net has no outputs"), ex.getMessage)
  }
}
