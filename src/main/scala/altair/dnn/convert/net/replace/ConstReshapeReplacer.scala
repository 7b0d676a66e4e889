/*
 * Folds a Const layer that feeds a Reshape into a single Const whose payload is reshaped lazily to
 * the Reshape's output shape. The matcher finds the two-layer pattern, and generateReplacement
 * builds a one-layer implant with the Reshape's consumers moved onto the new Const.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.loader.{ DeferredTensorReshaper, TensorReshaper }
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{ Graph, GraphBuilder, GraphImplant, GraphReplacer, SingletonGraph }
import altair.graph.lib.matcher.Matcher

case class ConstReshapeReplacer() extends LayerGraphReplacer {

  // On Const->Reshape, keep only Const, but with the reshaped output shape

  override val msg = s"merging (Const -> Reshape) to (Const)"

  override val layerOutEqualityMethod: LayerOutEqualityMethod = SQUEEZED_SAME

  override val postRefresh = true

  override val graphReplacer: GraphReplacer[Layer] =
    new GraphReplacer[Layer] {

      val matcher: Graph[Matcher[Layer]] = GraphBuilder(ConstMatcher(0), ReshapeMatcher(1))

      def generateReplacement(
        found: GraphImplant[Layer]
      ): GraphImplant[Layer] = {
        // topological sort guarantees order of Const(0) -> Reshape(1)
        require(
          found.subGraph.edges.size == 1,
          "ConstReshapeReplacer: searching for a Const -> Reshape edge, instead got:" + found.subGraph.edges.toString
        )

        // The topological order puts Const before Reshape, so the pair destructures in that order.
        val (c, reshape) = convert2[Const, Reshape](found.subGraph.topoSort)
        val newShape = reshape.outShape
        // The payload reshape is deferred, using the Const's first output qtype; head throws if
        // that list is empty.
        val newConstTensor = new DeferredTensorReshaper(new TensorReshaper(c.payload, newShape), c.outQtypes.head)

        val newOutTensorInfo = reshape.outTensorInfo.take(1)
        // Prefers the Reshape's first output qtype and falls back to the Const's own qtype when
        // there is no output info.
        val newType = if (newOutTensorInfo.isEmpty) {
          c.qtype
        } else {
          newOutTensorInfo.head.qtype
        }

        val newConst = Const(c.id, newConstTensor, newShape, newType, newOutTensorInfo, c.recurrentValuesOpt)

        // just directly connecting const to reshape's outlets
        val outEdges =
          // collect keeps only LayerEdge outlets; any other edge type is dropped.
          found.outEdges.collect { case edge: LayerEdge => new LayerEdge(newConst.output, edge.layerTargetIn) }
        // Nil in-edges, since a Const takes no inputs.
        new GraphImplant(SingletonGraph(newConst), Nil, outEdges)
      }
    }
}
