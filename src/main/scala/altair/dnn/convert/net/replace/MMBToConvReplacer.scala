/*
 * Rewrites each MatMulBias layer whose first input has rank 3 into a Conv2D with a 1x1 filter,
 * unit stride and dilation, and no padding. After that rewrite, a ConstAdapterReplacer pass runs
 * over the resulting net, and the net is refreshed once at the end. The matcher picks out single
 * layers. generateReplacement checks the filter and bias shapes and wraps the constant filter in a
 * ConstAdapter that reshapes it to 1x1xKxN. It then builds the conv and rewires the external edges
 * to the new layers.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.FeLayout.SemanticsOps
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.ShapeScala
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher
import helpers.Cfg2d
import uni.model.model.uni.layer.DataFormat
import uni_extensions.logging.LoggingKt

case class MMBToConvReplacer() extends LayerReplacer {
  override def replace(net: LayerNet): LayerNet = {
    LoggingKt.Logger.debug(s"MMBToConvReplacer replacement")
    // foldLeft hands each replacer the previous one's output, so the adapter pass sees the
    // ConstAdapter layers the internal pass inserts.
    val replacers = List(MMBToConvReplacerInternal(net), new ConstAdapterReplacer())
    replacers.foldLeft(net)((n, r) => r.replace(n)).refresh()
  }
}

case class MMBToConvReplacerInternal(net: LayerNet) extends LayerGraphReplacer {
  override val msg = "MMBToConvReplacer: 3d_input->matmulBias => input->conv2d"
  override val recursiveReplacer: Boolean = true
  override val postRefresh: Boolean = true
  override val layerOutEqualityMethod: LayerOutEqualityMethod = DIFFERENT
  override val graphReplacer = new GraphReplacer[Layer]() {
    private val d3MatmulBias =
      new Matcher[Layer] {
        override def matches[B <: Layer](m: B): Boolean = m match {
          // Only the rank of input0 is tested here; a filter or bias shape that doesn't fit fails
          // later through dnnRequire rather than being skipped.
          case m: MatMulBias if m.input0.shape.size == 3 => true
          case _                                         => false
        }
      }

    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(d3MatmulBias)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // Get the first (and only) layer
      val matmul = convert1[MatMulBias](found.subGraph.topoSort())
      // Old layer values
      val inputShape = matmul.inputShape
      val filterShape = matmul.input1.shape
      val biasShape = matmul.bias.shape

      // Example: input (2,5,64), filter (64,128) and bias (128) pass all three checks.
      dnnRequire(filterShape.size == 2, s"3d MatmulBias expected 2d filter got: $filterShape")
      dnnRequire(
        filterShape(0) == inputShape.last,
        s"3d MatmulBias expected filterShaper(0) to be equal to InputShape(2) " +
          s"got : filter=$filterShape, in=$inputShape"
      )
      dnnRequire(
        filterShape(1) == biasShape(0),
        s"3d MatmulBias expected filterShaper(1) to be equal to BiasShape(0) " +
          s"got : filter=$filterShape, bias=$biasShape"
      )

      val inEdges = found.inEdges.collect { case e: LayerEdge => e }
      val outEdges = found.outEdges.collect { case e: LayerEdge => e }
      // New filter to 1,1,K,N - KHWC
      val filterInEdge = inEdges.filter(e => e.layerTargetIn == matmul.input1).head
      val filter = filterInEdge.layerSourceOut.layer.asInstanceOf[Const]
      // Example: filter (64,128) becomes (1,1,64,128).
      val newFilterShape = ShapeScala(IndexedSeq(1, 1) ++ filterShape)
      val filterAdapter = {
        val q = filter.output.qtype
        val mlAxis = Conv2D.inputFiltersExpectedSemantics.outChIdx
        // The qtype keeps its own ml value, now placed at the filter's output-channel index.
        val qAdapt = q.withMl(mlAxis, q.ml)
        ConstAdapter(filter, qAdapt, Some(newFilterShape), Some(Conv2D.inputFiltersExpectedSemantics))
      }

      val convGroup = 1
      // With a 1x1 filter, these settings make each output position a dot product over the last
      // axis, as the matmul computes per row.
      val convCfg = Cfg2d(
        strY = 1,
        strX = 1,
        dilY = 1,
        dilX = 1,
        padT = 0,
        padB = 0,
        padR = 0,
        padL = 0
      )
      val conv = Conv2D(
        matmul.id + "_3dc",
        convGroup,
        convCfg,
        DataFormat.HWC,
        Conv2D.inputFiltersExpectedSemantics,
        IndexedSeq(matmul.input0.tensorDesc, filterAdapter.outTensorDesc, matmul.bias.tensorDesc),
        matmul.outTensorInfo,
        Some(matmul.breadcrumbs)
      )

      val internalEdges = List(LayerEdge(filterAdapter.output, conv.filters))
      val newInEdges = inEdges.map { e =>
        e.layerTargetIn match {
          case in if matmul.input0 == in => LayerEdge(e.layerSourceOut, conv.input)
          case in if matmul.input1 == in => LayerEdge(e.layerSourceOut, filterAdapter.input)
          case in if matmul.bias == in   => LayerEdge(e.layerSourceOut, conv.bias)
          // Edges into any other port are kept as they are.
          case _                         => e
        }
      }
      // Every consumer is reattached to the conv output, which reuses the matmul's output tensor
      // info.
      val newOutEdges = outEdges.map(e => LayerEdge(conv.output, e.layerTargetIn))

      val replacedGraph = Graph(internalEdges)
      GraphImplant(replacedGraph, newInEdges, newOutEdges)
    }
  }
}
