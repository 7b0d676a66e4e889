/*
 * Rewrites a lone three-dimensional strided slice with [1, N, 1] input and output into three
 * layers: a reshape to one dimension, a one-dimensional slice, and a reshape back to the original
 * output shape. The matcher picks single StrideSlice nodes that pass the shape check.
 * generateReplacement then builds the three-layer chain and moves the matched node's outside edges
 * onto its ends.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Breadcrumbs, Layer, Reshape, StrideSlice}
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.{ShapeScala, TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

object StrideSliceSqueezeExpandReplacer {
  /**
   * The middle dimension must be at least this large for the rewrite to apply, so an input of [1,
   * 131069, 1] is left unchanged.
   */
  val limitSize: Int = 131070
}

case class StrideSliceSqueezeExpandReplacer() extends LayerGraphReplacer {
  override val msg: String = "StridedSliceSqueezeExpandReplacer"

  /**
   * Replaces a [1, N, 1] stride slice by a squeeze reshape, a one-dimensional slice
   * and an expand reshape. The in and out edges are rebuilt to connect to the reshapes.
   */
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    private val matchingStrideSlice: Matcher[Layer] = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m match {
        // Layers that are not StrideSlice, and slices that fail the shape check, are not matched.
        case ss: StrideSlice if shapeConditionsOk(ss) => true
        case _ => false
      }
    }

    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(matchingStrideSlice)

    // Input and output shapes must be [1, N, 1] with N at least limitSize
    private def shapeConditionsOk(s: StrideSlice): Boolean = {
      // The size test comes first so that inShape(0) to inShape(2) stay in range, and the outShape
      // size test short-circuits before outShape is indexed.
      if (s.inShape.size == 3) {
        val expectedShape: Boolean = s.inputShape.size == 3 && (s.inShape(0) == 1 && s.inShape(2) == 1)
        val expectedOutShape: Boolean = s.outShape.size == 3 && (s.outShape(0) == 1 && s.outShape(2) == 1)
        val expectedSize: Boolean = s.inShape(1) >= StrideSliceSqueezeExpandReplacer.limitSize
        expectedShape && expectedSize && expectedOutShape
      } else {
        false
      }
    }

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val slice: StrideSlice = convert[StrideSlice](found.subGraph.nodes)
      // Only the middle extent is kept, so [1, 200000, 1] becomes [200000].
      val squeezeShape = ShapeScala(slice.inShape(1))
      val squeezeReshape: Reshape = Reshape(id = slice.id + "_sssr", outShape = squeezeShape,
        inTensorDescs = slice.inTensorDescs, outTensorsInfo = IndexedSeq(TensorOutInfo(slice.inTensorDescs(0))))
      // tail.dropRight(1) keeps only the middle-axis entries, so begins [0, 5, 0] become [5]. The
      // new slice reuses the original id.
      val newSlice: StrideSlice = StrideSlice(slice.id, slice.begins.tail.dropRight(1),
        slice.ends.tail.dropRight(1), slice.strides.tail.dropRight(1),
        slice.pad2dCfg, 0, 0, IndexedSeq(TensorDesc(squeezeShape, slice.inTensorDescs.head.qtype)), IndexedSeq(TensorOutInfo(slice.outTensorInfo.head.qtype, slice.outTensorInfo.head.semantics)),
        breadcrumbs = Some(Breadcrumbs(slice.breadcrumbs.expectedId, false, false)))
      // The expand reshape takes the original output shape, tensor info and breadcrumbs.
      val expandReshape: Reshape = Reshape(slice.id + "_sser", slice.outShape,
        IndexedSeq(TensorDesc(newSlice.outShape, newSlice.outQtypes.head)), slice.outTensorInfo, breadcrumbs = Some(slice.breadcrumbs))
      val squeezeToSlice: LayerEdge = LayerEdge(squeezeReshape.output -> newSlice.input)
      val sliceToExpand: LayerEdge = LayerEdge(newSlice.output -> expandReshape.input)
      val edges: List[LayerEdge] = squeezeToSlice :: sliceToExpand :: Nil
      val replacedGraph = Graph[Layer](edges)

      // collect drops any boundary edge that is not a LayerEdge.
      val inEdges = found.inEdges.collect { case e: LayerEdge => LayerEdge(e.layerSourceOut, squeezeReshape.input) }
      val outEdges = found.outEdges.collect { case e: LayerEdge => LayerEdge(expandReshape.output, e.layerTargetIn) }
      GraphImplant(replacedGraph, inEdges, outEdges)
    }
  }
}
