/*
 * Rewrites a Conv2D whose kernel spans the whole input height and width, with no padding and with
 * filter input channels equal to the input channels, into a flatten, matrix-multiply and reshape
 * chain. The matcher pattern is built from a 4-D constant filter and such a convolution.
 * generateReplacement flattens the input and turns the filter into a two-dimensional in-by-out
 * matrix, transposing it for CHW. Both, plus the original bias source, feed a MatMulBias whose
 * result is reshaped back to the convolution's 1x1 spatial output. Outside edges into the conv's
 * input and bias, and out of the conv, are moved onto the new layers.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.loader.{DeferredTensorReshaper, TensorReshaper, TensorTransposer}
import altair.dnn.common.model.layers.DataFormatScala.DataFormatOps
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.{ShapeScala, TensorOutInfo}
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant}
import altair.graph.lib.matcher.Matcher
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSemantic

case class FcReplacer() extends LayerGraphReplacer {
  override val msg: String = "conv2d to fully connected"

  override val graphReplacer: altair.graph.lib.graph.GraphReplacer[Layer] =
    new altair.graph.lib.graph.GraphReplacer[Layer] {

      private val filterMatcher = new Matcher[Layer] {
        override def matches[B <: Layer](m: B): Boolean = m match {
          // Only 4-D constants match, the rank of a convolution filter.
          case Const(_, _, shape, _, _, _) if shape.size == 4 => true
          case _ => false
        }
      }
      private val fcConvMatcher = new Matcher[Layer] {

        override def matches[B <: Layer](n: B): Boolean = n match {
          case m: Conv2D =>
            val hEquals = m.kh == m.inputShape(m.dataFormat.hAxis)
            val wEquals = m.kw == m.inputShape(m.dataFormat.wAxis)
            val cInEquals = m.filters.shape(m.filterInChIdx) == m.inputShape(m.chAxis)
            // With the kernel covering the full unpadded input there is a single output position
            // per channel, which is exactly a dot product over the flattened input.
            hEquals && wEquals && cInEquals && noPadding(m.cfg)
          case _ => false
        }

        // on the condition that there is no padding the reshape does not CHANGE the result
        private def noPadding(cfg: helpers.Cfg2d): Boolean = {
          cfg.pr == 0 && cfg.pl == 0 && cfg.pb == 0 && cfg.pt == 0
        }
      }

      override val matcher: Graph[Matcher[Layer]] =
        GraphBuilder(filterMatcher, fcConvMatcher)

      override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
        // convert2 takes the topologically sorted matched nodes in order and binds them to the
        // filter and the conv.
        val (filt: Const, conv: Conv2D) = convert2[Const, Conv2D](found.subGraph.topoSort)

        // Exactly one in-edge may target conv.bias; zero or several throws.
        val biasConst = found.inEdges
          .collect {
            case edge: LayerEdge if edge.layerTargetIn == conv.bias => edge.source.t
          } match {
          case bias :: Nil => bias
          case _           => throw new RuntimeException("wrong number of inEdges into conv.bias")
        }

        // Shape -1 flattens the whole input into one vector, e.g. a 7x7x64 input becomes 3136
        // values.
        val inputReshape = new Reshape(
          id = conv.id + "_reshaped",
          shape = ShapeScala(IndexedSeq(-1)),
          inTensorDesc = IndexedSeq(conv.input.tensorDesc),
          outTensorInfo =
            IndexedSeq(new TensorOutInfo(conv.input.tensorDesc.qtype,
                                         FeSemantic.Semantics.of(FeSemantic.CHANNELS)))
        )

        val filterOutCh = Conv2D.filterOutChIdx(conv.dataFormat)
        // All dims except out-channels are multiplied into rows, e.g. a filter with 10 out
        // channels and other dims 7, 7, 64 becomes (3136, 10).
        val newFiltersShape = ShapeScala(
          IndexedSeq(filt.outShape.removeDims(IndexedSeq(filterOutCh)).product,
                     filt.outShape(filterOutCh)))

        val newFilterOutSemantics = FeSemantic.Semantics.of(FeSemantic.IN_CHANNELS, FeSemantic.OUT_CHANNELS)
        val newFilterOutTensorInfo = IndexedSeq(
          new TensorOutInfo(filt.outTensorInfo.head.qtype
                              .withMl(1, filt.outTensorInfo.head.qtype.ml),
                            newFilterOutSemantics))

        val newFiltersTensor = conv.dataFormat match {
          case DataFormat.HWC =>
            new DeferredTensorReshaper(new TensorReshaper(filt.payload, newFiltersShape),
                                       filt.qtype.withMl(1, filt.qtype.ml))
          // The payload is read as a (Co, Ci) matrix and transposed with axes (1, 0), giving the
          // same (Ci, Co) layout the HWC branch gets by plain reshape.
          case DataFormat.CHW =>
            val coCiShape = ShapeScala(newFiltersShape.reverse)
            val coCiTensor = new TensorReshaper(filt.payload, ShapeScala(newFiltersShape.reverse))
            val ciCoTensor = new TensorTransposer(coCiTensor, coCiShape, filt.qtype, IndexedSeq(1, 0))
            new DeferredTensorReshaper(new TensorReshaper(ciCoTensor, ciCoTensor.shape),
                                       ciCoTensor.qtype.withMl(1, ciCoTensor.qtype.ml))
        }

        val newFilters = Const(
          id = filt.id + "_reshaped",
          payload = newFiltersTensor,
          shape = newFiltersTensor.shape,
          qtype = newFiltersTensor.qtype,
          outTensorInfo = newFilterOutTensorInfo,
          recurrentValuesOpt = filt.recurrentValuesOpt
        )

        val matMulTensorOutInfo = IndexedSeq(
          new TensorOutInfo(
            conv.outQtypes.head.withMl(0, conv.outQtypes.head.ml),
            FeSemantic.Semantics.of(FeSemantic.CHANNELS)
          )
        )
        // One Breadcrumbs instance is shared by the matmul and the output reshape, both naming the
        // original conv.
        val breadcrumbs = new Breadcrumbs(conv.id, false, true)
        val matMul = new MatMulBias(
          id = conv.id + "_fc",
          transpose = false,
          inTensorDesc = IndexedSeq(inputReshape.outTensorDesc,
                                    newFilters.outTensorDesc,
                                    biasConst.outTensorDesc),
          outTensorInfo = matMulTensorOutInfo,
          breadcrumbsOpt = Some(breadcrumbs)
        )

        // Reusing the conv's id and outTensorInfo keeps the replacement's output identical to the
        // conv's for downstream layers.
        val outputReshape = new Reshape(
          id = conv.id,
          shape = conv.dataFormat match {
            case DataFormat.HWC => ShapeScala(IndexedSeq(1, 1, matMul.output.shape.product))
            case DataFormat.CHW => ShapeScala(IndexedSeq(matMul.output.shape.product, 1, 1))
          },
          inTensorDesc = IndexedSeq(matMul.outTensorDesc),
          outTensorInfo = conv.outTensorInfo,
          breadcrumbsOpt = Some(breadcrumbs)
        )

        // Only internal edges are listed; the input reshape's input and the matmul bias are left
        // for the rewired in-edges.
        val replacedGraph = Graph(
          edges = List(
            new LayerEdge(inputReshape.output, matMul.input0),
            new LayerEdge(newFilters.output, matMul.input1),
            new LayerEdge(matMul.output, outputReshape.input)
          )
        )

        // The match covers only conv.input and conv.bias, so every outside in-edge is expected to
        // hit one of them.
        val inEdges = found.inEdges.collect {
          case edge: LayerEdge =>
            edge.layerTargetIn match {
              case conv.input => new LayerEdge(edge.layerSourceOut, inputReshape.input)
              case conv.bias  => new LayerEdge(edge.layerSourceOut, matMul.bias)
            }
        }

        val outEdges = found.outEdges.collect {
          // Edges leaving the conv now leave the output reshape; any other out-edge is kept
          // unchanged.
          case edge: LayerEdge if edge.source.t == conv =>
            new LayerEdge(outputReshape.output, edge.layerTargetIn)
          case edge: LayerEdge => edge
        }

        new GraphImplant[Layer](replacedGraph, inEdges, outEdges)
      }
    }
}
