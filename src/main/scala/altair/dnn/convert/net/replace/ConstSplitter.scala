/*
 * Splits constant layers that feed several consumers: each shared const's out-edges are grouped by
 * a subclass-defined key, and every group after the first is rewired to a new clone. The rebuilt
 * edges form a new LayerNet keeping the original name, axis convention, id and metadata. Clone ids
 * and added element counts build up in companion-object maps across calls.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Const, Layer}
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.graph.lib.graph.{Edge, Graph, GraphLike}

import uni_extensions.logging.LoggingKt.Logger

import scala.collection.mutable
import scala.jdk.CollectionConverters._

abstract class ConstSplitter extends LayerReplacer {

  override def replace(net: LayerNet): LayerNet = {
    Logger.debug("Performing Const Sharing replacement")
    val graph = net.layerGraph
    val allConsts = graph.nodes.filter(n => n.t.isInstanceOf[Const])
    // Only consts with more than one outgoing edge are split; a const used once is left alone.
    val allSharedConsts = allConsts.filter(n => graph.outDegree(n) > 1)
    if (allSharedConsts.nonEmpty) {
      val allEdges = net.layerGraph.edges
      val edgesToReplace =
        allSharedConsts.flatMap(n => graph.outEdges(n)).toSet
      // Every out-edge of a shared const is dropped here, including the first group's, which
      // buildNewEdges adds back unchanged.
      val edgesToRetain = allEdges.filterNot(edgesToReplace)
      val edgesToAdd = allSharedConsts.flatMap(c =>
        buildNewEdges(graph, c.t.asInstanceOf[Const])
      )
      val allNewEdges = edgesToRetain ++ edgesToAdd
      val newGraph = Graph[altair.dnn.common.model.layers.Layer](allNewEdges)
      LayerNet(
        net.name,
        newGraph,
        net.axisConvention,
        net.networkId,
        net.metadata
      )
    } else {
      net
    }
  }

  /**
   * Subclasses decide the grouping; the map keys only fix group order, sorted as strings.
   */
  def groupEdgesBySharing(
      c: Const,
      graph: GraphLike[Layer]
  ): Map[String, List[Edge[Layer]]]

  // The first group keeps the original const; every other group is rewired to its own clone.
  private def buildNewEdges(
      graph: GraphLike[Layer],
      c: Const
  ): List[Edge[Layer]] = {
    val groupedEdgesMap = groupEdgesBySharing(c, graph)
    val groupEdgesSorted =
      groupedEdgesMap.toSeq
        .sortBy(x => x._1)
        .map(_._2)
        .toList

    // Example: const w with groups keyed a, b and c keeps a, while b goes to w_0 and c to w_1; the
    // index restarts at zero for each const.
    val newEdges = groupEdgesSorted.tail.zipWithIndex.flatMap {
      case (edgeList, index) =>
        val newId = c.id + "_" + index
        val newConst = c.clone(id = newId)
        ConstSplitter.replicas(c.id) = ConstSplitter.replicas
          .getOrElse(c.id, Set.empty[String])
        if (!ConstSplitter.replicas(c.id).contains(newId)) {
          ConstSplitter.replicas(c.id) = ConstSplitter.replicas(c.id) + newId
          // The id check stops a repeated run from counting a clone twice; each new clone adds the
          // shape's product, e.g. 12 for a 3x4 const.
          ConstSplitter.extraSizes(c.id) = ConstSplitter.extraSizes.getOrElse(
            c.id,
            0
          ) + c.shape.asShape.product
        }
        edgeList.map(e => {
          val oldEdge = e.asInstanceOf[LayerEdge]
          new LayerEdge(newConst.output, oldEdge.layerTargetIn)
        })
    }
    // head needs at least one group from groupEdgesBySharing.
    groupEdgesSorted.head ++ newEdges
  }

}

object ConstSplitter {
  // Original const id -> ids of the clones made from it
  val replicas: mutable.Map[String, Set[String]] = mutable.Map()
  /**
   * Java view giving the number of clones for each original const id.
   */
  def replicasJava: java.util.Map[String, Int] = replicas.map {
    case (key, value) => key -> value.size
  }.asJava
  // Original const id -> total element count added by its clones
  val extraSizes: mutable.Map[String, Int] = mutable.Map()
}
