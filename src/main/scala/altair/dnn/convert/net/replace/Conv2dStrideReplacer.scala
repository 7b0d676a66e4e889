/*
 * Rewrites a 1x1 convolution whose height or width stride exceeds one. The result samples the
 * input with a StrideSlice and feeds that into an unpadded convolution with stride one. When the
 * original had padding, a zero-valued Pad layer goes ahead of the slice. The matcher picks single
 * Conv2D layers, and generateReplacement builds the new layers. It then wires incoming edges to
 * the first new layer and outgoing edges from the new convolution.
 */
package altair.dnn.convert.net.replace

import helpers.{Cfg2d, Pad2dCfg}
import uni.model.model.uni.layer.DataFormat
import altair.dnn.common.model.layers.DataFormatScala.DataFormatOps
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.{ShapeScala, TensorOutInfo}
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

case class Conv2dStrideReplacer() extends LayerGraphReplacer {
  override val msg: String = "Conv2d with stride > 1 => StrideSlice -> Conv2d with stride == 1"
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    private val strideConvMatcher: Matcher[Layer] = new Matcher[Layer]() {
      override def matches[B <: Layer](m: B): Boolean = {
        m match {
          case Conv2D(_, _, cfg, _, _, _, _, _) => elementwiseAndStrided(cfg)
          case _                                => false
        }
      }
      // With a 1x1 kernel each output pixel reads exactly one input pixel, so keeping every sh-th
      // row and sw-th column and then convolving with stride one gives the same values.
      private def elementwiseAndStrided(cfg: Cfg2d): Boolean = cfg.kh == 1 && cfg.kw == 1 && (cfg.sh > 1 || cfg.sw > 1)
    }
    override val matcher: Graph[Matcher[Layer]] = SingletonGraph[Matcher[Layer]](strideConvMatcher)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val inLayerEdges = found.inEdges.collect { case lEdge: LayerEdge => lEdge }

      // The data input is the in-edge that targets input index 0; head throws if no such edge
      // exists.
      val inputLo = inLayerEdges.filter(_.layerTargetIn.index == 0).head.layerSourceOut

      val conv = convert[Conv2D](found.subGraph.topoSort)
      //we need padding if padding exists.

      val dataFormat = conv.dataFormat
      val isChw = DataFormat.CHW == dataFormat

      val inTensorDescs = IndexedSeq(inputLo.tensorDesc)
      val paddingExists = conv.cfg.hasPadding
      // Pads are listed top, bottom, left, right, then zero for channels, in HWC order, and are
      // reordered for CHW.
      val padListAsHwc = List(conv.cfg.pt, conv.cfg.pb, conv.cfg.pl, conv.cfg.pr, 0, 0)
      val padList = if (isChw) HwcToChw.padListToChw(padListAsHwc) else padListAsHwc
      // The Pad is built even without padding because its output shape sets the slice ends; it is
      // only put into the graph when paddingExists.
      val p = new Pad(conv.id + "_isp", padList, 0.0, inTensorDescs, inTensorDescs.map(TensorOutInfo(_)), None)

      val pOut = p.output
      val zeros   = pOut.shape.map(_ => 0)
      val ones    = pOut.shape.map(_ => 1)
      val begins  = zeros.toList
      val ends    = pOut.shape.toList
      // For an HWC output shape [h, w, c] with sh = 2 and sw = 3, strides become [2, 3, 1]; begins
      // are all zero and ends are the full padded shape.
      val strides = ShapeScala(ones).replaceElem(dataFormat.hAxis, conv.cfg.sh).replaceElem(dataFormat.wAxis, conv.cfg.sw).toList

      val slice = new StrideSlice(
        conv.id ++ "_is",
        begins,
        ends,
        strides,
        Pad2dCfg.NoPad,
        0,
        0,
        inTensorDescs,
        pOut.layer.outTensorInfo.take(1)
      )

      val newConv = Conv2D(
        conv.id,
        conv.groups,
        conv.cfg.withStride(1, 1).noPad,
        dataFormat,
        conv.filterLayout,
        slice.outTensorDescs ++ conv.inTensorDescs.tail,
        conv.outTensorInfo,
        conv.breadcrumbsOpt
      )

      val inEdges = found.inEdges.collect({ case e: LayerEdge => e }).map {
        // The data input goes to Pad or slice, while every other input keeps its index on the new
        // convolution.
        case e if conv.input == e.layerTargetIn => {
          if (paddingExists) {
            LayerEdge((e.layerSourceOut, p.input))
          } else {
            LayerEdge((e.layerSourceOut, slice.input))
          }
        }
        case e => LayerEdge((e.layerSourceOut, newConv.inputs(e.layerTargetIn.index)))
      }

      //will be all layer edges
      val sliceToConv = LayerEdge((slice.output, newConv.input))
      val replacedGraph: Graph[Layer] = if (paddingExists) {
        // p->slice->conv
        val edge = LayerEdge((p.output, slice.input))
        Graph.apply[Layer](edge :: sliceToConv :: Nil)
      } else {
        Graph.apply[Layer](sliceToConv :: Nil)
      }

      // The new convolution keeps the old id and output info, so consumers attach to its output
      // unchanged.
      val outEdges = found.outEdges.collect({ case e: LayerEdge => e }).map { e =>
        LayerEdge((newConv.output, e.layerTargetIn))
      }
      new GraphImplant(replacedGraph, inEdges, outEdges)
    }
  }
}
