/*
 * Merges a matched pair of relu-type layers into one layer: a ReluX when either was a ReluX,
 * otherwise a plain Relu. generateReplacement orders the pair and checks that both share the first
 * scale. It then builds a merged output qtype and rewires the match's outside edges onto the
 * single new node.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers.{Breadcrumbs, Layer, Relu, ReluX}
import altair.dnn.common.model.net._
import altair.dnn.common.tensor.TensorOutInfo
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher
import uni_extensions.common.QtypeSignedness.QtypeSigned

case class ReluMergerReplacer() extends LayerGraphReplacer {

  override val msg: String = "relu merger"
  override val recursiveReplacer: Boolean = true
  override val layerOutEqualityMethod: LayerOutEqualityMethod = QTYPE_DIFFERENT

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] =
      GraphBuilder(
        ReluXMatcher(0).or(ReluMatcher(1)),
        ReluMatcher(2).or(ReluXMatcher(3))
      )

    override def generateReplacement(
        found: GraphImplant[Layer]
    ): GraphImplant[Layer] = {
      // topoSort fixes the order, so r0 precedes r1 topologically.
      val (r0, r1) = convert2[Layer, Layer](found.subGraph.topoSort)

      val r0QType = r0.outTensorInfo.head.qtype
      val r1QType = r1.outTensorInfo.head.qtype
      // Only the first ml entry is compared; on a mismatch the match is returned unchanged, so
      // nothing is merged.
      if (r0QType.ml.get(0) != r1QType.ml.get(0)) {
        // require same scale
        // TODO: support different scale (regime)
        return found
      }

      // The merged output is signed when either input is, e.g. signed plus unsigned gives signed.
      val signed = r0QType.sign == QtypeSigned || r1QType.sign == QtypeSigned

      // The scale comes from r0, equal to r1's by this point; the axis and bit width come from r1.
      val qType = QtypeScala.xtype(
        signed,
        IndexedSeq[Float](r0QType.ml.get(0)),
        r1QType.mlAxis,
        r1QType.nbits
      )

      val outTensorInfo = IndexedSeq(
        TensorOutInfo(
          qtype = qType,
          semantics = r1.outTensorInfo.head.semantics
        )
      )

      val breadcrumbs = Some(Breadcrumbs(r1.id, false, true))
      // The tightest cap wins: ReluX caps 6 and 3 give 3. The -1 only reaches the ReluX built
      // eagerly below, which is discarded when neither layer is a ReluX.
      val nReluX = if (r0.kind == "ReluX" && r1.kind == "ReluX") {
        Math.min(r0.asInstanceOf[ReluX].x, r1.asInstanceOf[ReluX].x)
      } else if (r0.kind == "ReluX") {
        r0.asInstanceOf[ReluX].x
      } else if (r1.kind == "ReluX") {
        r1.asInstanceOf[ReluX].x
      } else {
        -1.0f
      }
      val reluX = ReluX(
        id = r0.id + "_merged",
        x = nReluX,
        inTensorDescs = r0.inTensorDescs,
        outTensorInfo = outTensorInfo,
        breadcrumbs = breadcrumbs
      )
      // merged node stays a ReluX if either input was one
      val n = (r0, r1) match {
        case (_: ReluX, _) => reluX
        case (_, _: ReluX) => reluX
        case _ =>
          Relu(
            id = r0.id + "_merged",
            inTensorDescs = r0.inTensorDescs,
            outTensorInfo = outTensorInfo,
            breadcrumbs = breadcrumbs
          )
      }

      // Outside edges are moved onto the new node; collect drops any edge that is not a LayerEdge.
      val inEdges = found.inEdges.collect { case e: LayerEdge =>
        LayerEdge(e.layerSourceOut, n.input)
      }
      val outEdges = found.outEdges.collect { case e: LayerEdge =>
        LayerEdge(n.output, e.layerTargetIn)
      }
      GraphImplant[Layer](SingletonGraph[Layer](n), inEdges, outEdges)
    }

  }

}
