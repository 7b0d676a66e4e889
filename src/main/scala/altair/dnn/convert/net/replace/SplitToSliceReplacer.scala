/*
 * Rewrites a single split layer into stride-slice layers, one per distinct split output that has
 * outgoing edges, each cutting its own range along the split axis. The replacer's matcher finds a
 * lone split node, and generateReplacement builds the slices from the split's shape and split
 * vector. It then wires the split's only input source into every slice and reconnects each
 * consumer to the slice made for its output port.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers
import altair.dnn.common.model.layers.{Breadcrumbs, Layer}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph._
import altair.graph.lib.matcher.Matcher
import helpers.Pad2dCfg

case class SplitToSliceReplacer() extends LayerGraphReplacer {

  override val msg: String = "split to slice"

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(
      SplitMatcher(i = 0))

    override def generateReplacement(
        found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val split = convert[layers.Split](found.subGraph.nodes)
      val id = split.id

      val dim = split.dim

      // One zero per input dimension, the start index on every axis except the split axis.
      val zeros = split.inputShape.map(_ => 0)

      val shape = split.inputShape
      // Stride 1 on every axis, so each slice copies a contiguous block.
      val strides = shape.map(_ => 1).toList

      // Keyed by the split's output port, so edges sharing a port collapse to one map entry and
      // toMap keeps the last slice built for it.
      val slicesMap = found.outEdges.collect {
        case edge: LayerEdge =>
          val index = edge.layerSourceOut.index
          val outTds = IndexedSeq(edge.source.t.outTensorInfo(index))
          val inTds = split.inTensorDescs
          val szB = IndexedSeq(split.splitVector.take(index).sum)
          val szE = IndexedSeq(split.splitVector.take(index + 1).sum)
          // Begin and end span the whole input except on dim; with shape (4,10), dim 1,
          // splitVector (2,3,5) and index 1, begin is (0,2) and end is (4,5).
          val begin = (zeros.take(dim) ++ szB ++ zeros.drop(dim + 1)).toList
          val end = (shape.take(dim) ++ szE ++ shape.drop(dim + 1)).toList
          // The first output keeps the plain id, the others get a ":index" suffix
          val suffixForInferBreadcrumbs = if (index == 0) "" else s":$index"
          val slice = layers.StrideSlice(id + "sts" + index,
                                         begin,
                                         end,
                                         strides,
                                         Pad2dCfg.NoPad,
                                         0,
                                         0,
                                         inTds,
                                         outTds,
                                         Some(
                                           Breadcrumbs(id + suffixForInferBreadcrumbs,
                                                       true,
                                                       true)
                                         ))
          edge.layerSourceOut -> slice
      }.toMap

      // The slices are independent nodes with no edges between them.
      val nodes: List[Node[Layer]] = slicesMap.map(x => Node(x._2)).toList

      val replacedGraph = Graph(edges = List(), nodes = nodes)
      val inEdges = found.inEdges.collect {
        case edge: LayerEdge => edge
      }
      // Any number of input edges other than one is rejected.
      if (inEdges.size == 1) {
        val inEdge = inEdges.head
        // Every slice reads the same tensor the split read.
        val sliceInEdges = slicesMap.map {
          case (_, slice) => LayerEdge(inEdge.layerSourceOut, slice.input)
        }.toList
        // Each consumer is rewired to the output of the slice built for its port.
        val outEdges = found.outEdges.collect {
          case edge: LayerEdge =>
            LayerEdge(slicesMap(edge.layerSourceOut).output, edge.layerTargetIn)
        }

        GraphImplant(replacedGraph, sliceInEdges, outEdges)
      } else {
        throw new RuntimeException(
          s"expecting exactly one edge going into split $id")

      }
    }
  }
}
