/*
 * Rewrites a matched single-node ExpandDims subgraph into a Reshape layer with the same output
 * shape, input tensor descriptions and output tensor info. The matcher finds the node;
 * generateReplacement builds the new node and rebuilds the boundary edges around it.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{ExpandDims, Layer, Reshape}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

case class ExpandDimsToReshapeReplacer() extends LayerGraphReplacer {
  override val msg = "replace Expand Dims Layer with Reshape"
  override val layerOutEqualityMethod: LayerOutEqualityMethod = IDENTICAL
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(ExpandDimsMatcher(0))

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val expandDims = convert[ExpandDims](found.subGraph.nodes)

      // The new id is derived from the old one, e.g. "e1" becomes "e1_reshaped".
      val reshape = new Reshape(s"${expandDims.id}_reshaped", expandDims.outShape, expandDims.inTensorDescs, expandDims.outTensorInfo)

      // reconnect incoming edges to the matching reshape inputs
      val inEdges = found.inEdges collect { case edge: LayerEdge =>
        // The target input index is kept, so an edge into input 1 of the ExpandDims lands on input
        // 1 of the Reshape.
        new LayerEdge(edge.layerSourceOut, reshape.inputs(edge.layerTargetIn.index))
      }

      // outgoing edges now start from the reshape output
      val outEdges = found.outEdges collect { case edge: LayerEdge =>
        new LayerEdge(reshape.output, edge.layerTargetIn)
      }

      val replacedGraph = SingletonGraph(reshape)

      // The implant pairs the one-node graph with the rebuilt edges.
      new GraphImplant(replacedGraph, inEdges, outEdges)
    }
  }
}
