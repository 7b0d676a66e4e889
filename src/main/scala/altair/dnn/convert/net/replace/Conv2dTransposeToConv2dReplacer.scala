/*
 * Rewrites each transposed convolution whose layer reports replacedByConv2D into an ordinary
 * Conv2D, then runs a second replacer over the result. For each matched single node, the Const
 * feeding input index 1 is wrapped in a ConstAdapter whose deferred tensor reorders the filter
 * taps. The new Conv2D takes the old layer's groups, config, formats and descriptors. Incoming
 * edges are retargeted to the adapter or the new convolution, and outgoing edges now leave the new
 * convolution's output.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.loader.DeferredTensorAdapter
import altair.dnn.common.model.layers.{Const, ConstAdapter, Conv2D, Conv2DTranspose, Layer}
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorOutInfo}
import altair.dnn.common.util.RequireUtils
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, Node, SingletonGraph}
import altair.graph.lib.matcher.Matcher

case class Conv2dTransposeToConv2dReplacer() extends LayerReplacer{
  override def replace(net: LayerNet): LayerNet = {
    // The replacers run in list order, each on the net the previous one returned.
    val replacers = List(Conv2dTransposeToConv2dReplacerInternal(), ConstAdapterReplacer())
    replacers.foldLeft(net)((n, r) => r.replace(n))
  }
}

private case class Conv2dTransposeToConv2dReplacerInternal() extends LayerGraphReplacer {

  override val msg: String = "Conv2dTranspose (stride == 1) => Conv2d"

  //because the stride is equal to one we can do some simple transforms
  // [conv2dTranspose -> Conv2d]
  // - preprocess/transform filter
  // - change inEdge to exclude filter edge stmt
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    private val conv2dTransposeWithStride1: Matcher[Layer] = new Matcher[Layer] {
      override def matches[B <: Layer](n: B): Boolean = n match {
        case c: Conv2DTranspose => c.replacedByConv2D
        case _ => false
      }
    }

    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(conv2dTransposeWithStride1)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {

      val fInEdges = found.inEdges.collect{case e: LayerEdge => e}

      // The filter edge is the in-edge whose target input index is 1; head throws if no such edge
      // exists.
      val filterLo = fInEdges.filter(e => e.layerTargetIn.index == 1).head.layerSourceOut
      val convT = convert[Conv2DTranspose](found.subGraph.topoSort)

      val filter = convert[Const](List(Node(filterLo.layer)))

      def flipFilterPart3D(filterPart: Tensor): Tensor = {
        //must copy backing arrays here
        val flipped =
          filterPart
          .unstackOnAxis(convT.filterInChIdx)
          .map(filterSlice => new Tensor(filterSlice.data.reverse, filterSlice.shape))
        Tensor.concat(flipped, convT.filterInChIdx)
      }

      // Unstacks the rank-4 filter on the out-channel axis, then each part on the in-channel axis,
      // reverses each slice's flat data and concatenates back on the same axes, so the shape is
      // kept. A slice holding [a, b, c, d] becomes [d, c, b, a].
      def conv2dTransposeToConv2dFilter(filter: Tensor): Tensor = {
        RequireUtils.requireIntsEqual(filter.shape.size, 4, "filter.shape.size")
        val transformed =
          filter.unstackOnAxis(convT.filterOutChIdx)
          .map(filterPart3D => {
            val flipped = flipFilterPart3D(filterPart3D)
            new Tensor(flipped.data, ShapeScala(flipped.shape))
          })
        Tensor.concat(transformed, convT.filterOutChIdx)
      }

      //filter taps need to be flipped in width,height
      val filterNewTensor = DeferredTensorAdapter(filter.payload, conv2dTransposeToConv2dFilter)
      // The adapter id is the filter id plus "_ca" plus ConstAdapter.inc_i; shape, qtype and
      // descriptor come from the filter's output.
      val filterAdapter = ConstAdapter(
        filter.id + "_ca" + ConstAdapter.inc_i,
        filterNewTensor,
        filterLo.shape,
        filterLo.qtype,
        IndexedSeq(filterLo.tensorDesc),
        IndexedSeq(TensorOutInfo(filterLo.qtype)))

      val newConv = Conv2D(
        convT.id + s"_ct",
        convT.groups,
        convT.cfg,
        convT.dataFormat,
        convT.filterLayout,
        convT.inTensorDescs,
        convT.outTensorInfo,
        Some(convT.breadcrumbs))

      //change target of edges
      val inEdges = found.inEdges.collect { case e: LayerEdge => e }.map(e =>
        if (e.layerTargetIn == convT.filters) LayerEdge((e.layerSourceOut, filterAdapter.input))
        else LayerEdge((e.layerSourceOut, newConv.inputs(e.layerTargetIn.index)))
      )

      //insert FilterAdapter to Conv2D
      val faToNewConv = LayerEdge(filterAdapter.out, newConv.filters)
      // The replacement graph holds only the edge from the adapter output to the new convolution's
      // filter input.
      val replacedGraph = Graph(List(faToNewConv))

      //change source of edges
      val outEdges = found.outEdges.collect{case e: LayerEdge => e}.map(e => LayerEdge(newConv.output, e.layerTargetIn))

      // Outgoing edges keep their targets but now start at the new convolution's output.
      GraphImplant(replacedGraph, inEdges, outEdges)
    }
  }
}
