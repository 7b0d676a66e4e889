/*
 * Exercises ReshapeBroadcastingSupportReplacer on SimpleDirectedGraphNet graphs of LayerNode
 * objects. run takes a graph, a FullyConnectedLayer's node and the layer itself, and returns a
 * node with a new graph. A ReshapeLayer that feeds the fully connected node is bypassed, so its
 * parent feeds the node directly. A reshape with another consumer keeps that edge, a graph with no
 * reshape comes back as the same object, and a node with no parent is rejected.
 */
package altair.dnn.convert.net.replace

import altair.dnn.convert.net.IdProvider
import altair.dnn.convert.net.math_utils.structures.SimpleDirectedGraphNet
import altair.dnn.convert.net.replace.node.LayerNode
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni.model.model.uni.layer.{FullyConnectedLayer, ReshapeLayer}

class ReshapeBroadcastingSupportReplacerTest {
  private implicit val ids: IdProvider = new IdProvider
  private val (in, fcLayer) = (LayerNode(new Object), new FullyConnectedLayer)
  private val fc = LayerNode(fcLayer)

  @Test def reshapeBeforeAFullyConnectedLayerIsBypassed(): Unit = {
    val reshape = LayerNode(new ReshapeLayer)
    val g = SimpleDirectedGraphNet(List(in, reshape, fc), List(in -> reshape, reshape -> fc))
    // The reshape node and both of its edges are gone, and in links straight to fc.
    assertEquals((fc, SimpleDirectedGraphNet(List(in, fc), List(in -> fc))), ReshapeBroadcastingSupportReplacer().run(g, fc, fcLayer))
    val direct = SimpleDirectedGraphNet(List(in, fc), List(in -> fc))
    // With no reshape in front of fc, run returns the very same graph object.
    assertSame(direct, ReshapeBroadcastingSupportReplacer().run(direct, fc, fcLayer)._2)
  }

  @Test def reshapeThatAlsoFeedsAnotherLayerStays(): Unit = {
    val (reshape, other) = (LayerNode(new ReshapeLayer), LayerNode(new Object))
    val g = SimpleDirectedGraphNet(List(in, reshape, fc, other), List(in -> reshape, reshape -> fc, reshape -> other))
    // The reshape keeps its edge to other, but fc is now fed from in.
    val expected = SimpleDirectedGraphNet(List(in, reshape, fc, other), List(in -> reshape, reshape -> other, in -> fc))
    assertEquals(expected, ReshapeBroadcastingSupportReplacer().run(g, fc, fcLayer)._2)
  }

  @Test def layerWithoutASingleParentIsRejected(): Unit =
    // fc has no parent at all, so run throws IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => ReshapeBroadcastingSupportReplacer().run(SimpleDirectedGraphNet(List(fc), Nil), fc, fcLayer))
}
