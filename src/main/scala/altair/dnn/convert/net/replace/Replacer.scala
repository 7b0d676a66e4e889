package altair.dnn.convert.net.replace

import altair.dnn.convert.net.IdProvider
import altair.dnn.convert.net.math_utils.structures.SimpleDirectedGraphNet
import altair.dnn.convert.net.replace.node.{LayerNode, MatMulNode}
import uni.model.model.uni.layer.FullyConnectedLayer

/**
 * A per-layer-type rewrite of a SimpleDirectedGraphNet of uni layers. Each overload gets the graph,
 * the current node and its layer, and returns the current node with the updated graph; a layer
 * type that a subclass does not handle leaves the graph as it is.
 */
trait Replacer {

  def run(graph: SimpleDirectedGraphNet[LayerNode], currId: LayerNode, layer: FullyConnectedLayer)
         (implicit idProvider: IdProvider): (LayerNode, SimpleDirectedGraphNet[LayerNode]) = (currId, graph)

  def run(graph: SimpleDirectedGraphNet[LayerNode], currId: LayerNode, layer: MatMulNode)
         (implicit idProvider: IdProvider): (LayerNode, SimpleDirectedGraphNet[LayerNode]) = (currId, graph)
}
