/*
 * Works out how a tiled computation splits each layer's inputs by walking the layer graph
 * backwards from end towards start. The lazy allBreakdownsByLayer starts the walk with a null
 * history, so calculateAllTiles first builds the end layer's breakdown and then recurses into
 * non-Const parents, passing along a map from layer id to LayerInputBreakdowns. A layer is
 * computed only once every out-edge already has an entry in its target's breakdowns. Its
 * consumers' configs are then merged per iteration index and fed to SubsequentLayerCalculator, and
 * with several consumers their recorded breakdowns are rewritten against those merged configs.
 */
package altair.dnn.convert.finder

import altair.dnn.common.model.layers.{Const, IndexedSliceConfig, Layer}
import altair.dnn.convert.net.replace.tilereplacer.{InShapeBreakdown, InitialLayerCalculator, LayerInputBreakdowns, SubsequentLayerCalculator}
import altair.graph.lib.graph.{GraphLike, Node}

case class TileCalculator(layerGraph: GraphLike[Layer],
                          start: Layer,
                          end: Layer,
                          totalTiles: Int,
                          tilingAxis: Short) {

  /**
   * Reads each out-edge's breakdown from its target's entry, which throws if the entry is absent,
   * so callers check allChildrenCalculated first. It then merges configs that share an index: two
   * consumers with configs at indices 0 and 1 give [common(a0,b0), common(a1,b1)], sorted by
   * index.
   */
  def calcCommonOutShapesForLayer(layer: Node[Layer], totalTiles: Int, history: Map[String, LayerInputBreakdowns]): List[IndexedSliceConfig] = {
    val allBreakdownsForLayersOutEdges = layerGraph.outEdges(layer).map {
      outEdge =>
        history(outEdge.target.t.id).breakdownMap(outEdge)
    }

    // we now have all of the breakdowns.  Group their configs by iteration index
    val cfgsGroupedByIterationIndex = allBreakdownsForLayersOutEdges.flatMap(breakdown => breakdown.elements)
      .groupBy(f => f.index)

    cfgsGroupedByIterationIndex.toList.sortBy(x => x._1)
      .map(entry => IndexedSliceConfig.common(entry._2))
  }

  /**
   * Pairs original and common configs by index after sorting both; zip drops any surplus from the
   * longer list.
   */
  def fixConfigs(originalBreakdown: InShapeBreakdown, commonConfigs: List[IndexedSliceConfig]): List[IndexedSliceConfig] = {
    val sortedOriginal = originalBreakdown.elements.sortBy(_.index)
    val sortedCommon = commonConfigs.sortBy(_.index)
    sortedOriginal.zip(sortedCommon).map {
      case (original, common) => IndexedSliceConfig(original, common)
    }
  }

  /**
   * Replaces each out-edge's target entry with that edge's breakdown rebuilt from the common
   * configs, so all consumers agree on what this layer produces.
   */
  def fixHistory(history: Map[String, LayerInputBreakdowns], layer: Node[Layer], commonOutShapesForLayer: List[IndexedSliceConfig]): Map[String, LayerInputBreakdowns] = {
    layerGraph.outEdges(layer).foldLeft(history) {
      case (currentMap, edge) =>
        val mapForLayer = currentMap(edge.target.t.id)
        val fixedConfigs = fixConfigs(mapForLayer.breakdownMap(edge), commonOutShapesForLayer)
        val fixedMapForLayer = LayerInputBreakdowns(mapForLayer.breakdownMap + (edge -> InShapeBreakdown(fixedConfigs)))
        currentMap + (edge.target.t.id -> fixedMapForLayer)
    }
  }

  def allChildrenCalculated(current: Node[Layer], history: Map[String, LayerInputBreakdowns]): Boolean = {
    layerGraph.outEdges(current).forall {
      child => history.contains(child.target.t.id) && history(child.target.t.id).breakdownMap.contains(child)
    }
  }

  def calculateAllTiles(current: Node[Layer], start: Node[Layer], end: Node[Layer], totalTiles: Int, history: Map[String, LayerInputBreakdowns]): Map[String, LayerInputBreakdowns] = {
    // A null history marks the first call, which the lazy value makes at the end layer.
    val (newHistory, keepTraversing) = if (history == null) {
      val initialLayerBreakdown = new InitialLayerCalculator(layerGraph, end.t, totalTiles, tilingAxis).breakDownsForLayer()
      val firstMap = Map(end.t.id -> initialLayerBreakdown)
      (firstMap, current != start)
    } else {
      if (allChildrenCalculated(current, history)) {
        val commonOutShapesForLayer = calcCommonOutShapesForLayer(current, totalTiles, history)

        val subsequentLayerBreakdown = new SubsequentLayerCalculator(
          layerGraph,
          current,
          commonOutShapesForLayer,
          totalTiles,
          tilingAxis
        ).breakDownsForLayer()
        val mapAddition = Map(current.t.id -> subsequentLayerBreakdown)

        val fixedHistory = if (layerGraph.outDegree(current) > 1) {
          // Have to make all the out shapes consistent
          fixHistory(history, current, commonOutShapesForLayer)
        } else {
          history
        }
        (mapAddition ++ fixedHistory, current != start)
      } else {
        //    have to wait, already seen here
        (history, false)
      }
    }

    // The walk stops at start, or at a layer still waiting for other children; a waiting layer is
    // computed when the walk from its last child reaches it.
    if (keepTraversing) {
      val parents = layerGraph.parents(current).filterNot(node => node.t.isInstanceOf[Const])
      parents.foldLeft(newHistory) {
        case (currentMap, parent) => calculateAllTiles(parent, start, end, totalTiles, currentMap)
      }
    } else {
      newHistory
    }
  }

  lazy val allBreakdownsByLayer: Map[String, LayerInputBreakdowns] = {
    calculateAllTiles(new Node(end), new Node(start), new Node(end), totalTiles, null)
  }
}
