/*
 * Folds a zero-padding Pad layer that feeds a non-transposed Conv2d-like layer into the
 * convolution's own padding. The matcher describes the two-node Pad-then-conv pattern, and
 * generateReplacement receives each match and either returns it unchanged or swaps it for one
 * padded convolution wired to the match's outer edges.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{ChwToHwc, Conv2DTranspose, Conv2dLike, Layer, Pad}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher
import helpers.Pad2dCfg
import uni.model.model.uni.layer.DataFormat._

case class ConvPadJoinerReplacer() extends LayerGraphReplacer {
  override val msg = "join Pad with Conv"
  override val preRefresh: Boolean = true
  override val postRefresh: Boolean = true

  override val graphReplacer: GraphReplacer[Layer] = {
    new GraphReplacer[Layer] {
      private val convMatcher = new Matcher[Layer] {
        override def matches[B <: Layer](m: B): Boolean = {
          m match {
            // Should be Conv2d, not with the subtype Conv2DTranspose
            case _: Conv2dLike if !m.isInstanceOf[Conv2DTranspose] => true
            case _ => false
          }
        }
      }

      private val zeroPadMatcher = new Matcher[Layer] {
        override def matches[B <: Layer](m: B): Boolean = {
          m match {
            case pad: Pad if pad.zeroPad => true
            case _ => false
          }
        }
      }

      val matcher: Graph[Matcher[Layer]] = GraphBuilder(
        zeroPadMatcher,
        convMatcher
      )

      def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
        // The Pad sorts ahead of the conv it feeds, so the pair binds in that order.
        val (pad: Pad, conv: Conv2dLike) = convert2[Pad, Conv2dLike](found.subGraph.topoSort())
        // If the pad's output feeds into any other than conv, don't remove pad
        if (found.outEdges.collect {
          // An out edge leaving from the pad means another layer still reads the padded tensor, so
          // folding would lose it and the match is kept as is.
          case edge: LayerEdge if edge.source.t == pad => true
        }.nonEmpty) {
          return found
        }

        // The conv now reads the pad's unpadded input in slot 0, while its other inputs keep their
        // descriptors.
        val newInTensorDescs = pad.inTensorDescs(0) +: conv.inTensorDescs.tail
        // Pads are handed to addPadding in HWC order, so a CHW conv has its list reordered by
        // ChwToHwc first.
        val padListAsHwc = conv.dataFormat match {
          case HWC => pad.padsList
          case CHW => ChwToHwc.padListToHwc(pad.padsList)
        }
        val convWithPadding = conv.addPadding(new Pad2dCfg(padListAsHwc.map(_.toInt).toArray)).clone(newInTensorDescs)

        // Fix up edges between found subgraph and outside nodes
        val inEdges = found.inEdges.collect {
          case edge: LayerEdge =>
            // Each incoming edge keeps its source and targets the same input index on the new
            // conv.
            new LayerEdge(edge.layerSourceOut, convWithPadding.inputs(edge.layerTargetIn.index))
        }
        val outEdges = found.outEdges.collect {
          case edge: LayerEdge =>
            new LayerEdge(convWithPadding.output, edge.layerTargetIn)
        }

        val replacedGraph = SingletonGraph[Layer](convWithPadding)
        new GraphImplant[Layer](replacedGraph, inEdges, outEdges)
      }
    }
  }
}
