/*
 * Removes a ReshapeLayer that directly feeds a fully connected or MatMul layer by wiring the
 * Reshape's own input straight to that layer. Both run overloads delegate to removeLayerNode. It
 * returns the same node with the rewritten graph, or with the unchanged graph when the single
 * parent is not a Reshape.
 */
package altair.dnn.convert.net.replace

import altair.dnn.convert.net.IdProvider
import altair.dnn.convert.net.math_utils.structures.SimpleDirectedGraphNet
import altair.dnn.convert.net.replace.node.{LayerNode, MatMulNode}
import uni.model.model.uni.layer._

case class ReshapeBroadcastingSupportReplacer() extends Replacer {

  override def run(
      graph: SimpleDirectedGraphNet[LayerNode],
      currId: LayerNode,
      layer: FullyConnectedLayer
  )(implicit idProvider: IdProvider): (LayerNode, SimpleDirectedGraphNet[LayerNode]) = {
    removeLayerNode(graph, currId)
  }

  override def run(
      graph: SimpleDirectedGraphNet[LayerNode],
      currId: LayerNode,
      layer: MatMulNode
  )(implicit idProvider: IdProvider): (LayerNode, SimpleDirectedGraphNet[LayerNode]) = {
    removeLayerNode(graph, currId)
  }

  def removeLayerNode(graph: SimpleDirectedGraphNet[LayerNode], currId: LayerNode): (LayerNode, SimpleDirectedGraphNet[LayerNode]) = {
    // The layer must have exactly one parent, and a Reshape parent must in turn have exactly one
    // parent.
    val inputIds = graph.parents(currId)
    require(inputIds.size == 1, {
      f"Expected 1 parent in FullyConnectedReshapeBroadCastingReplacer for layer ${currId}, got ${inputIds.size}"
    })

    // With a single parent, this yields that parent only when it is a ReshapeLayer.
    val reshapeOptId = inputIds.find(p => p.layer.isInstanceOf[ReshapeLayer])
    reshapeOptId match {
      case Some(_) =>
        val reshapeId = reshapeOptId.get
        val reshapeInputs = graph.parents(reshapeId)
        require(reshapeInputs.size == 1, {
          f"Expected 1 reshape parent in FullyConnectedReshapeBroadCastingReplacer, layer ${currId}, got ${reshapeInputs.size}"
        })

        val oldConnections = inputIds.map { inputId: LayerNode => (inputId, currId) }
        // For example, A -> Reshape -> FC becomes A -> FC.
        val inToOutConnections = List((reshapeInputs.head, currId))
        // The old parent edge is replaced before the Reshape is removed, so the layer never loses
        // its input. A Reshape that still feeds other layers stays.
        val newGraph = graph.updateConnections(inToOutConnections, oldConnections)
        (currId, if (newGraph.edges.exists(_._1 == reshapeId)) newGraph else newGraph.removeNode(reshapeId))
      // With no Reshape parent, no edges change.
      case None => (currId, graph)
    }
  }
}
