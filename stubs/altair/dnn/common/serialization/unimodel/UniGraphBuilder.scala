/*
 * Stand-in for the outside DNN model library (altair.dnn.common.serialization.unimodel): building a
 * uni model from a net and loading a net from a uni model, written from the converter's callers
 * (main/FlnNetBuilder.scala, main/ScalaConversionComponents.scala, main/DnnConvert.scala,
 * mem/allocation/ConvAllocatorWrapper.scala).
 */
package altair.dnn.common.serialization.unimodel

import altair.dnn.common.model.layers.Layer
import altair.dnn.common.model.net.{FlnNet, LayerNet}
import altair.graph.lib.graph.{Graph, Node}
import uni.model.converter.{ConstSavingMethod, UniModelPath, UniModelToGraphDefConverter}
import uni.model.model.{UniGraph, UniModel}
import uni_extensions.Serializer
import uni_extensions.common.allocation.AllocationDataPerLayer

import java.io.File
import scala.jdk.CollectionConverters._

object UniGraphBuilder {
  /** The net of the Flns' inner layers: their inner edges, and each Fln edge moved to the inner ports it stands for. */
  def flnNetToLayerNet(flnNet: FlnNet): LayerNet = {
    val layers = flnNet.flnGraph.nodesVals().flatMap(_.nodesByOrder())
    LayerNet(flnNet.name, Graph[Layer](flnNet.layerEdges, layers.map(Node(_))), flnNet.axisConvention, flnNet.networkId,
      flnNet.metadata)
  }

  /**
   * A model of one graph holding the net; each node carries the allocation data that
   * allocationsData or schedules hold under its name. burstLength is not used by this stand-in.
   */
  def layerNetToUniModel(layerNet: LayerNet, burstLength: Int = 0,
                         allocationsData: java.util.Map[String, AllocationDataPerLayer] = java.util.Map.of(),
                         schedules: java.util.Map[String, AllocationDataPerLayer] = java.util.Map.of()): UniModel =
    new UniModel(java.util.List.of(new UniGraph(layerNet, allocationsData.asScala.toMap ++ schedules.asScala)))

  /** Writes dir/name.um.pb with the consts inside and gives that file; ordinal is not written by this stand-in. */
  def saveLayerNet(dir: String, name: String, net: LayerNet, ordinal: Short = 0): File =
    UniModelToGraphDefConverter.INSTANCE.convert(layerNetToUniModel(net), new UniModelPath(dir, name, false),
      ConstSavingMethod.IN_MODEL_FILE)
}

object UniGraphLoader {
  /** The net of graph graphIndex of the model file; an empty graph gives an empty net. */
  def loadUniFromFile(path: String, graphIndex: Int = 0): LayerNet =
    loadUniGraph(Serializer.load(path).getUniGraphs.get(graphIndex))

  /** The graph's net: each layer's id is its node's name. */
  def loadUniGraph(uniGraph: UniGraph): LayerNet = uniGraph.net
}

object UniModelSupport {
  def getUniGraphByIndex(um: UniModel, index: Int): UniGraph = um.getUniGraphs.get(index)
}
