package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.model.layers.{Layer, StrideSlice}
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.TensorOutInfo
import altair.graph.lib.graph.{Edge, GraphFinder}
import helpers.Pad2dCfg

/**
 * Encapsulates the logic for processing an edge originating from an non-unary out degree node.
 *
 * @param layerGraph
 *   The graph wrapper around the model being adapted.
 */
final class DuplicateTileSliceNodes private[tilereplacer] (protected val layerGraph: GraphFinder[Layer])
    extends PartialFunction[(Edge[Layer], InShapeBreakdown), (LayerEdge, List[StrideSlice])] {

  /**
   * Only LayerEdge instances qualify, and only when their source feeds more than one consumer. Any
   * other edge type, or a single-consumer source, is rejected.
   */
  override def isDefinedAt(x: (Edge[Layer], InShapeBreakdown)): Boolean = x match {
    case (edge: LayerEdge, tilesList: InShapeBreakdown) if this.layerGraph.outDegree(edge.source) > 1 =>
      true
    case _ =>
      false
  }

  /**
   * The match has no fallback case, so calling this when isDefinedAt is false throws a MatchError.
   */
  override def apply(v1: (Edge[Layer], InShapeBreakdown)): (LayerEdge, List[StrideSlice]) = v1 match {
    case (edge: LayerEdge, breakdown: InShapeBreakdown) if layerGraph.outDegree(edge.source) > 1 =>
      // Builds one slice per breakdown element, in element order. An empty breakdown gives an
      // empty list.
      val specialSliceNodes = breakdown.elements
        .map { cfg =>
          val sliceStart     = cfg.begin.toList
          // StrideSlice ends are exclusive: one past the config's inclusive end.
          val sliceEnd       = cfg.inclusiveEnd.map(_ + 1).toList
          val sliceInTensor  = edge.layerTargetIn.tensorDesc
          // Every slice takes the source's output qtype; its shape follows from its own begin and end.
          val sliceOutTensor = TensorOutInfo(edge.layerSourceOut.tensorDesc)
          new StrideSlice(
            kernelIdentifier = "Adapted_slice_" + cfg.id,
            begin1d = sliceStart,
            end1d = sliceEnd,
            stride1d = sliceStart.map(_ => 1),
            padding = Pad2dCfg.NoPad,
            beginDenseDims = 0,
            endDenseDims = 0,
            inShape = IndexedSeq(sliceInTensor),
            outShape = IndexedSeq(sliceOutTensor)
          )
        }
      edge -> specialSliceNodes
  }
}
