/*
 * Rewrites a matched Pad that feeds a Conv2D: the Pad's pad list gets [1, 0] at one position pair
 * chosen by the conv's data format, and the conv is cloned over the new Pad's output. The matcher
 * graph links a Pad matcher to a Conv2D matcher, and generateReplacement builds the new pair and
 * rewires the boundary edges onto it. It returns the matched implant unchanged when the Pad output
 * also leaves the match or when the conv's output shape would change.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.Layer
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant, GraphReplacer}
import altair.graph.lib.matcher.Matcher
import altair.dnn.common.model.layers._
import uni.model.model.uni.layer.{DataFormat}

case class ConvPadBeforeTileReplacer()
  extends LayerGraphReplacer {

  override val msg: String = "join Pad with Conv"

  override val layerOutEqualityMethod: LayerOutEqualityMethod = DIFFERENT

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    private val convMatcher: Matcher[Layer] = new Matcher[Layer] {

      override def matches[B <: Layer](m: B): Boolean = m match {
        case _: Conv2D => true
        case _ => false
      }

    }
    private val padMatcher: Matcher[Layer] = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m match {
        case _: Pad => true
        case _ => false
      }
    }

    override val matcher: Graph[Matcher[Layer]] = GraphBuilder(padMatcher, convMatcher)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // The only internal edge runs from Pad to conv, so the topological order yields the pair as
      // (pad, conv).
      val (pad, conv) = convert2[Pad, Conv2dLike](found.subGraph.topoSort)
      // We don't support the Pad output also leaving the matched subgraph
      if (found.outEdges.collect { case edge: LayerEdge if edge.source.t == pad => true }.nonEmpty) {
        return found
      }
      // Example: pads [a,b,c,d,e,f] become [1,0,c,d,e,f] under HWC and [a,b,1,0,e,f] under CHW.
      val newPadList = {
        val filler = List(1, 0)
        val l = pad.padsList
        conv.dataFormat match {
          case DataFormat.HWC => filler ++ l.drop(2) // HW -> [1,0] ++ old(2:end)
          case DataFormat.CHW => l.take(2) ++ filler ++ l.drop(4) // HW -> old(0:2) ++ [1,0] ++ old(4:end)
        }
      }
      val newPad = {
        // The suffixed id keeps the new Pad distinct from the one it replaces.
        val newId = pad.id + "_btr"
        pad.clonePadList(newPadList, id = newId, breadcrumbs = Some(new Breadcrumbs(newId, false, false)))
      }

      val convWithPadding = {
        // Only input 0 changes; any further conv inputs keep their tensor descriptors.
        val newInTDs = IndexedSeq(newPad.output.tensorDesc) ++ conv.inTensorDescs.drop(1) // swap 'old pad -> conv' with 'new pad-> conv'
        conv.clone(newInTDs)
      }

      // double check we didn't change output size
      if (conv.output.shape != convWithPadding.output.shape) return found

      // get old pad in/out & conv in/out and re-add to new pad & new conv
      val inEdges = found.inEdges.collect { case x: LayerEdge => x }
      // Boundary edges keep their outside end and are re-pointed by the inside layer's type, with
      // conv edges keeping the same port index.
      val newInEdges = inEdges.map(e => {
        e.layerTargetIn.layer match {
          case _: Pad => new LayerEdge(e.layerSourceOut, newPad.input)
          case _: Conv2D => new LayerEdge(e.layerSourceOut, convWithPadding.inputs(e.layerTargetIn.index))
        }
      })

      val outEdges = found.outEdges.collect { case x: LayerEdge => x }.map(e => {
        e.layerSourceOut.layer match {
          case _: Pad => new LayerEdge(newPad.outputs(e.layerSourceOut.index), e.layerTargetIn)
          case _: Conv2D => new LayerEdge(convWithPadding.outputs(e.layerSourceOut.index), e.layerTargetIn)
        }
      })
      // One internal edge joins the new Pad's output to the cloned conv's input.
      val replacedGraph = Graph(List(LayerEdge(newPad.output -> convWithPadding.input)))
      new GraphImplant(replacedGraph, newInEdges, outEdges)

    }

  }

}
