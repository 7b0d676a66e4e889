/*
 * Rewrites a matched Concat layer into a ConcatHwc when the tensor feeding its input 0 has HEIGHT
 * and WIDTH at semantic positions 1 and 2 and the concat axis is 0. The matcher picks out single
 * Concat nodes, and generateReplacement either returns the found implant unchanged or swaps in a
 * one-node graph with every edge rewired by port index.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.FeLayout.SemanticsOps
import altair.dnn.common.model.layers.{Concat, ConcatHwc, Layer}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher
import uni_extensions.common.FeSemantic

case class HwcConcatReplacer() extends LayerGraphReplacer {
  override val msg: String = "Concat HWC"
  override val layerOutEqualityMethod: LayerOutEqualityMethod = DIFFERENT

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    private val concatHWCMatcher: Matcher[Layer] = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = {
        // Any Concat matches; the semantic test happens later, where the incoming edges are
        // available.
        if (!m.isInstanceOf[Concat]) return false
        true
      }
    }

    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(concatHWCMatcher)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val concat = found.subGraph.nodes.head.t.asInstanceOf[Concat]

      // The semantics of the output that feeds the Concat's input 0.
      val firstLayerOut = found.inEdges.collect { case e: LayerEdge if e.layerTargetIn.index == 0 => e.layerSourceOut }.head
      val firstLayerOutSemantics = firstLayerOut.layer.outTensorInfo(firstLayerOut.index).semantics

      // The size check runs first so positions 1 and 2 are only read when they exist; a 2-entry
      // semantics list returns false immediately.
      val needsReplacement = firstLayerOutSemantics.size > 2 &&
        firstLayerOutSemantics(1) == FeSemantic.HEIGHT &&
        firstLayerOutSemantics(2) == FeSemantic.WIDTH &&
        concat.axis == 0

      if (!needsReplacement) {
        return found
      }

      // An id of "c1" becomes "c1-hwc".
      val concatHWC = new ConcatHwc(concat.id+"-hwc", 2, concat.inTensorDescs, concat.outTensorInfo)

      // Port indices are kept, so inputs stay in their original order.
      val inEdges = found.inEdges.collect { case edge: LayerEdge =>
        new LayerEdge(edge.layerSourceOut, concatHWC.inputs(edge.layerTargetIn.index))
      }

      val outEdges = found.outEdges.collect { case edge: LayerEdge =>
        new LayerEdge(concatHWC.outputs(edge.layerSourceOut.index), edge.layerTargetIn)
      }

      val replacedGraph = SingletonGraph(concatHWC)
      new GraphImplant(replacedGraph, inEdges, outEdges)
    }
  }
}
