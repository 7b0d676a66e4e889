/*
 * Saves the branched convNet in the uni pb format, loads it back and compares both nets through a
 * tuple of their net fields, per-Fln fields and edges.
 */
package altair.dnn.convert.main

import altair.dnn.common.model.layers.{Const, Conv2D}
import altair.dnn.common.model.net.{Fln, FlnEdge, FlnNet, SingletonFln}
import altair.dnn.convert.TestNets.convNet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.File

class FlnNetBuilderTest {
  @Test def aSavedNetLoadsBackTheSame(@TempDir dir: File): Unit = {
    val net = convNet(branched = true)
    FlnNetBuilder.saveUniPb(net, dir, "branch", txtFormat = false)
    assertTrue(new File(dir, "branch.um.pb").exists())
    assertEquals(describe(net), describe(FlnNetBuilder.loadUniPb(dir, "branch", txtFormat = false)))
  }

  /**
   * Edges are compared as a set, so their order does not matter. Flns are compared as a list in
   * nodesVals order.
   */
  private def describe(net: FlnNet) = (net.name, net.networkId, net.axisConvention,
    net.flnGraph.nodesVals().map(f => (f.id, f.kind(), f.inTensorDescs, f.outTensorDescs, params(f))),
    net.flnGraph.edges().collect { case e: FlnEdge => (e.sourceLayerOut.tensorId, e.targetLayerIn.layer.id(), e.targetLayerIn.index) }.toSet)

  /**
   * Only Const and Conv2D carry parameters worth comparing; any other Fln adds unit.
   */
  private def params(f: Fln): Any = f match {
    case SingletonFln(c: Const) => (c.tensor.data, c.tensor.shape, c.tensor.qtype)
    case SingletonFln(c: Conv2D) => (c.groups, c.cfg, c.dataFormat, c.filterLayout, c.addValue)
    case _ => ()
  }
}
