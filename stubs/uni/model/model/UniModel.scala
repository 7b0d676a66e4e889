/*
 * Stand-in for the outside uni model library (uni.model.model): the uni model in memory, written
 * from the converter's callers (main/ScalaConversionComponents.scala,
 * mem/allocation/ConvAllocatorWrapper.scala, main/DnnConvert.scala). The file format is in
 * uni/model/converter/UniModelToGraphDefConverter.scala.
 */
package uni.model.model

import altair.dnn.common.model.layers.Layer
import altair.dnn.common.model.net.LayerNet
import uni_extensions.common.allocation.AllocationDataPerLayer

import scala.jdk.CollectionConverters._

/** The graphs of one model file, in file order. */
class UniModel(graphs: java.util.List[UniGraph]) {
  def getUniGraphs: java.util.List[UniGraph] = graphs
}

/** One network: its layers and edges, and the allocation data of its nodes by node name. */
class UniGraph(val net: LayerNet, val allocations: Map[String, AllocationDataPerLayer]) {
  /** One node per layer, in the net's node order. */
  def getLayerNode: java.util.List[UniLayerNode] =
    net.layerGraph().nodesVals().map(l => new UniLayerNode(l, allocations.get(l.id()).orNull)).asJava
}

/** A layer node, named by its layer id; allocations is null when the node carries none. */
class UniLayerNode(val layer: Layer, val allocations: AllocationDataPerLayer) {
  def getName: String = layer.id()
}
