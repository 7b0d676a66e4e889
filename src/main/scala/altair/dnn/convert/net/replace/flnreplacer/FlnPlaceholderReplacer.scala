/*
 * Rebuilds the net so its first Placeholder carries the si found in the net's per-layer-out memory
 * info under its output tid. The copied Placeholder gets a new singleton Fln, edges leaving the
 * old Fln are rewired to start there, and the graph is rebuilt from the edge list.
 */
package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.model.layers.Placeholder
import altair.dnn.common.model.net.{FlnEdge, FlnNet, SingletonFln}
import altair.graph.lib.graph.Graph
import uni_extensions.logging.LoggingKt.Logger

case class FlnPlaceholderReplacer() extends FlnReplacer {

  override def replace(net: FlnNet): FlnNet = {
    Logger.debug("Performing Fln Placeholder replacement");
    val dspInfos = net.memInfoPerLayerOut
    // find the placeholder
    val pFln = net.flnGraph.nodesVals
      .collect({ case sFln: SingletonFln => sFln })
      .filter(sFln =>
        sFln.layer match {
          case placeholder: Placeholder => true
          case _                        => false
      })
      .head
    // Only the first Placeholder found is replaced; if there is none, the preceding head fails on
    // the empty list.
    val p = pFln.layer.asInstanceOf[Placeholder]
    val pSI = dspInfos(pFln.output.tid)

    val newP = Placeholder(
      p.id,
      p.payload,
      p.axisConvention,
      p.ordinal,
      p.shape,
      pSI.si,
      p.inTensorDescs,
      p.outTensorInfo,
      breadcrumbsOpt = p.breadcrumbsOpt
    )
    val newPFln = SingletonFln(newP, newP.id)
    // Each edge whose source is the old Fln is recreated from newPFln.output to the same target
    // layer input.
    val edgesToFix = net.flnGraph.edges
      .filter((e) => e.source.t == pFln)
    val edgesToRetain = net.flnGraph.edges
      .filterNot(edgesToFix.contains)
    val newEdges = edgesToFix
      .collect({ case f: FlnEdge => f })
      .map((e) => FlnEdge(newPFln.output, e.targetLayerIn))
    val allEdges = edgesToRetain ++ newEdges

    val replacedGraph = Graph(allEdges)
    FlnNet(net.name, replacedGraph, net.axisConvention, net.networkId, net.metadata)
  }
}
