/*
 * Rewrites a stride-slice layer that changes two or more axes into a chain of slice layers that
 * each cut one axis. The matcher finds such StrideSlice nodes by comparing input and output
 * shapes. generateReplacement builds one slice per changed axis in ascending order, links them
 * output to input, and moves the found node's outer edges onto the chain's ends.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.Layer
import altair.dnn.common.model.layers.StrideSlice
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.TensorDesc
import altair.graph.lib.graph.Graph
import altair.graph.lib.graph.GraphImplant
import altair.graph.lib.graph.GraphReplacer
import altair.graph.lib.graph.SingletonGraph
import altair.graph.lib.matcher.Matcher

// Splits a stride slice over several axes into a chain of slices over one axis each
case class SliceTo1dReplacer()
  extends LayerGraphReplacer {

  override val msg = "slice to 1d"

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    //TODO: this should go inside Strided Slice layer
    private def slicedAxes(s: StrideSlice) = s.inputShape.zip(s.outShape).zipWithIndex.collect {
      // An axis counts as sliced only when its input and output sizes differ, so a slice spanning
      // a whole axis is ignored.
      case ((in, out), index) if in != out => index
    }

    private val multiDimSlice = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m match {
        case s: StrideSlice if slicedAxes(s).size > 1 => true
        case _ => false
      }
    }

    val matcher: Graph[Matcher[Layer]] = SingletonGraph(multiDimSlice)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {

      val slice = convert[StrideSlice](found.subGraph.nodes)

      val zeros = slice.inputShape.map(_ => 0)
      val ones = slice.inputShape.map(_ => 1)

      val dims = slicedAxes(slice)

      val _slices1d = dims.foldLeft(List(slice))((slices, dim) => {

        // On the first step the list holds only the original slice, so its input feeds the first
        // new slice; after that each new slice reads the previous one's output.
        val inTensorDescs: IndexedSeq[TensorDesc] = if (slices.size == 1) {
          slices.head.inTensorDescs
        } else {
          slices.head.outTensorDescs
        }

        val previousShape = inTensorDescs.head.shape

        // Other axes keep begin 0, stride 1 and end equal to their current size, e.g. input
        // (1,8,8,3) cut on axis 1 gives begins (0,b,0,0) and ends (1,e,8,3).
        val begins = (zeros.take(dim) ++ IndexedSeq(slice.begins(dim)) ++ zeros.drop(dim + 1)).toList
        val ends = (previousShape.take(dim) ++ IndexedSeq(slice.ends(dim)) ++ previousShape.drop(dim + 1)).toList
        val strides = (ones.take(dim) ++ IndexedSeq(slice.strides(dim)) ++ ones.drop(dim + 1)).toList

        val id = if (dim == dims.last) { slice.id } else { s"${slice.id}_dim_$dim" }

        val newSlice = StrideSlice(
          id = id,
          begins,
          ends,
          strides,
          slice.pad2dCfg,
          0, // TODO: is this right? Shouldn't the pad offsets be applied BEFORE slicing and therefore be equal to old slice pad offsets?
          0,
          inTensorDescs,
          slice.outTensorInfo
        )

        newSlice :: slices

      })

      // The fold prepends, so reversing restores axis order, and tail drops the original slice
      // that seeded it.
      val slices1d = _slices1d.reverse.tail

      val pairs = slices1d.sliding(2).toList

      val edges = pairs.map(l => LayerEdge(l.head.output, l.last.input))

      val replacedGraph = Graph(edges)

      // Only LayerEdge edges are carried over.
      val inEdges = found.inEdges.collect { case edge: LayerEdge => LayerEdge(edge.layerSourceOut, slices1d.head.input) }
      val outEdges = found.outEdges.collect { case edge: LayerEdge => LayerEdge(slices1d.last.output, edge.layerTargetIn) }

      GraphImplant(replacedGraph, inEdges, outEdges)
    }
  }

}
