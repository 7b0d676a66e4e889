/*
 * Rewrites a Pad layer that changes the size of more than one axis into a chain of Pad layers that
 * each pad a single axis. The matcher picks out one such Pad node. generateReplacement splits its
 * pads into one list per axis, chains new Pads through a fold, and reconnects the original
 * incoming and outgoing edges to the ends of the chain.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Breadcrumbs, Layer, Pad}
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.TensorOutInfo
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

case class PadTo1dReplacer() extends LayerGraphReplacer {

  override val msg: String = "pad to 1d"

  override val postRefresh: Boolean = true

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    private val multiDimPad: Matcher[Layer] = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m match {
        case p: Pad if paddedAxes(p).size > 1 => true
        case _ => false
      }
    }
    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(multiDimPad)

    // indices of the axes whose input and output sizes differ
    private def paddedAxes(p: Pad): IndexedSeq[Int] = p.inputShape.zip(p.outShape).zipWithIndex.collect( z =>
      z match {
        case ((in, out), index) if in != out => index
      }
    )

    // one full-length pads list per axis, padding only that axis; all-zero lists are dropped
    private def to1dPadLists(padsList: List[Int]) = {
      val len = padsList.length
      // padsList holds a (before, after) pair per axis, so [1,1,2,2] gives [1,1,0,0] and
      // [0,0,2,2].
      padsList.sliding(2, 2).zipWithIndex.map{case (pads, index) => 
        List.fill(index * 2)(0) ::: pads ::: List.fill(len - 2 - (index * 2))(0)
      }.toList.filterNot(_.forall(_ == 0))
    }

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val pad: Pad = convert[Pad](found.subGraph.nodes)
      val padsLists = to1dPadLists(pad.padsList)
      // With zero or one non-zero axis list, the found subgraph is returned unchanged.
      if (padsLists.length <= 1) {
        found
      } else {
        val last = padsLists.length - 1
        // The fold carries the previous Pad's output tensor descriptions, so each new Pad reads
        // what the one before it produced; the first Pad reads the original inputs.
        val foldedPads1d = padsLists.zipWithIndex.foldLeft((pad.inTensorDescs, List.empty[Pad]))((pTdsPads, info) => {
          val (prevTds, pads) = pTdsPads
          val (padsList, index) = info
          // The index counts only the kept lists, so pad p with two padded axes yields p_to1d_0
          // and p_to1d_1.
          val id = pad.id + "_to1d_" + index
          // Only the last Pad gets the original output info and breadcrumbs back to the original
          // id.
          val outTis = if (index == last) pad.outTensorInfo else prevTds.map(TensorOutInfo(_))
          val newPad = Pad(id, padsList, pad.constant_values, prevTds, outTis,
           if (index == last) {
             Some(Breadcrumbs(pad.id, false, true))
           } else {
             None
           })
          val newPadsList = pads ::: List(newPad)
          (newPad.outTensorDescs, newPadsList)
        })
        val pads1d: List[Layer] = foldedPads1d._2
        // With at least two Pads, each consecutive pair becomes one edge.
        val pairs = pads1d.sliding(2).toList
        val edges = pairs.map(l => LayerEdge(l.head.output, l.last.input))
        val replacedGraph = Graph[Layer](edges)
        // Only LayerEdge in-edges and out-edges are carried over: inputs go to the first Pad, and
        // consumers read from the last.
        val inEdges = found.inEdges.collect {
          case e: LayerEdge => LayerEdge(e.layerSourceOut, pads1d.head.input)
        }
        val outEdges = found.outEdges.collect {
          case e: LayerEdge => LayerEdge(pads1d.last.output, e.layerTargetIn)
        }
        GraphImplant(replacedGraph, inEdges, outEdges)
      }
    }
  }
}
