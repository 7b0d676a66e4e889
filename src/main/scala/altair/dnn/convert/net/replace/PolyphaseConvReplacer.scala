/*
 * Rewrites a strided, ungrouped Conv2D fed by a 4D constant filter into an equivalent stride-one
 * convolution using polyphase decomposition. generateReplacement pads each kernel dimension up to
 * a multiple of its stride. polyphaseFilter then splits the padded filter into sh*sw phase
 * sub-kernels and stacks them on the filter's input-channel axis. On the data side, a Pad layer
 * (trailing pads from fixPads) feeds per-phase StrideSlice layers from makeSlices, which are
 * concatenated on the channel axis. Both sides walk phases through product in the same row-major
 * order, so input slice k lines up with filter block k.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.DataFormatScala._
import altair.dnn.common.loader.PlainTensor
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.{Tensor, TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant, GraphReplacer}
import altair.graph.lib.matcher.Matcher
import helpers.{Cfg2d, Pad2dCfg}
import uni.model.model.uni.layer.{DataFormat => DataF}
import uni_extensions.logging.LoggingKt

case class PolyphaseConvReplacer() extends LayerGraphReplacer {
  override val msg: String = "polyphase conv2d"
  override val postRefresh = true
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    // Accepts only constants with four dimensions, the shape of a convolution filter.
    private val filterMatcher: Matcher[Layer] = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m match {
        case c: Const if c.shape.size == 4 => true
        case _                             => false
      }
    }

    private val polyphaseConvMatcher: Matcher[Layer] = new Matcher[Layer] {
      override def matches[B <: Layer](n: B): Boolean = n match {
        case d: Conv2D =>
          // Only ungrouped convolutions with a stride above one in at least one direction qualify.
          d.groups == 1 && (d.cfg.sw > 1 || d.cfg.sh > 1)
        case _ => false
      }
    }

    override val matcher: Graph[Matcher[Layer]] = GraphBuilder(filterMatcher, polyphaseConvMatcher)

    // Row-major phase order: product(2, 2) yields (0,0),(0,1),(1,0),(1,1); filter packing and
    // input slicing both rely on this shared order.
    private def product(x: Int, y: Int): IndexedSeq[(Int, Int)] = {
      for {
        h <- 0 until x
        w <- 0 until y
      } yield h -> w
    }

    private def polyphaseFilter(conv2D: Conv2D, filters: Const, sh: Int, sw: Int, kh: Int, kw: Int, khPad: Int, kwPad: Int): Const = {

      val ci = filters.shape(conv2D.filterInChIdx)
      val co = filters.shape(conv2D.filterOutChIdx)

      val rci = 0 until ci by 1
      val rco = 0 until co by 1
      // For phase (h, w), kernel rows h, h+sh, ... below the padded kh are kept; with kh=4 and
      // sh=2, phase 0 takes rows 0,2 and phase 1 takes rows 1,3.
      val ranges = product(sh, sw).map {
        case (h, w) =>
          val rh = h until kh by sh
          val rw = w until kw by sw
          conv2D.dataFormat match {
            case DataF.HWC => IndexedSeq(rh, rw, rci, rco)
            case DataF.CHW => IndexedSeq(rco, rci, rh, rw)
            case _         => throw new IllegalArgumentException(s"Polyphse Replacer expected Hwc or Chw layout got : ${conv2D.dataFormat}")
          }
      }
      // Appended zero taps bring the kernel to the padded kh and kw without changing the
      // convolution's result.
      val tensor = filters.tensor
        .zeroPadRight(khPad, conv2D.filterKhIdx)
        .zeroPadRight(kwPad, conv2D.filterKwIdx)
      val sliced = ranges.map(r => tensor.slice(r))
      // A filter with ci input channels becomes one with ci*sh*sw, each block of ci matching one
      // concatenated input slice.
      val packed = Tensor.concat(sliced, conv2D.filterInChIdx)

      Const(filters.id + "_pf", new PlainTensor(packed), packed.shape, filters.qtype, filters.outTensorInfo, filters.recurrentValuesOpt)
    }

    private def makeSlices(conv2D: Conv2D,
                           sh: Int,
                           sw: Int,
                           cid: String,
                           inTds: IndexedSeq[TensorDesc],
                           outTis: IndexedSeq[TensorOutInfo]): IndexedSeq[StrideSlice] = {

      // The first descriptor is the padded input produced by the Pad layer.
      val h = inTds.head.shape(conv2D.dataFormat.hAxis)
      val w = inTds.head.shape(conv2D.dataFormat.wAxis)
      val c = inTds.head.shape(conv2D.dataFormat.chAxis)

      // Phase (i, j) starts at offset i, j, steps by the stride in height and width, and takes all
      // channels.
      val strides = List(sh, sw, 1)
      product(sh, sw).map {
        case (i, j) =>
          val id = s"${cid}_pf($i;$j)"
          val begins = List(i, j, 0)
          // End is set so every phase yields the same length. Example: padded height 9 with sh=2
          // gives rows 0,2,4,6 for phase 0 and 1,3,5,7 for phase 1. The concat (step 6) needs
          // identical slice shapes.
          val ends = List(h - sh + 1 + i, w - sw + 1 + j, c)

          conv2D.dataFormat match {
            case DataF.HWC =>
              new StrideSlice(id, begins, ends, strides, Pad2dCfg.NoPad, 0, 0, inTds, outTis, None)
            case DataF.CHW =>
              new StrideSlice(id,
                              HwcToChw.reorderShapeListToCHW(begins),
                              HwcToChw.reorderShapeListToCHW(ends),
                              HwcToChw.reorderShapeListToCHW(strides),
                              Pad2dCfg.NoPad,
                              0,
                              0,
                              inTds,
                              outTis,
                              None)

            case _ => throw new IllegalArgumentException(s"Polyphse Replacer expected Hwc or Chw layout got : ${conv2D.dataFormat}")
          }
      }
    }

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {

      // smallest padding that makes the kernel size a multiple of the stride
      def calcKernelPad(k: Int, s: Int): Int = {
        ((k - 1) / s + 1) * s - k
      }

      // One in-edge feeds the data input; a second, when present, is expected to feed the bias.
      require(found.inEdges.size == 1 || found.inEdges.size == 2,
              s"$msg expecting 1 or 2 in edges instead found ${found.inEdges.length}")

      //1. find original filter and conv
      val (filters, conv) = convert2[Const, Conv2D](found.subGraph.topoSort)

      //2. Calculate filter padding
      val (sh, sw) = (conv.cfg.sh, conv.cfg.sw)
      // Example: kh=3 with sh=2 gives ((3-1)/2+1)*2-3 = 1, so the padded kernel has 4 rows.
      val khPad = calcKernelPad(conv.cfg.kh, sh)
      val kwPad = calcKernelPad(conv.cfg.kw, sw)
      val (khPadded, kwPadded) = (conv.cfg.kh + khPad, conv.cfg.kw + kwPad)

      val hasPaddingProblem = khPadded % sh != 0 || kwPadded % sw != 0
      if (hasPaddingProblem) {
        val mDebug = s"failed finding correct kernel padding, kh=${khPadded} - sh=${sh}, kw=${kwPadded} - sw=${sw}"
        LoggingKt.Logger.debug(mDebug)
        LoggingKt.Logger.debug("Polyphase replacement canceled - returning found")
        return found
      }

      //3. Create polyphase filter
      val newFilters = polyphaseFilter(conv, filters, sh, sw, khPadded, kwPadded, khPad, kwPad)

      // The rewrite is abandoned when the packed filter has over 10000 more elements than the
      // original and the original has more than 8 input channels.
      if (newFilters.shape.product - filters.shape.product > 10000 && filters
            .shape(conv.filterInChIdx) > 8) {
        return found
      }

      //4. Create pad
      val inputLo = found.inEdges.collect {
        // Picks the producer feeding the conv's data input; head throws if no in-edge targets it.
        case edge: LayerEdge if edge.layerTargetIn == conv.input => edge.layerSourceOut
      }.head

      val inputTds = IndexedSeq(inputLo.tensorDesc)
      val inputTis = IndexedSeq(inputLo.layer.outTensorInfo(inputLo.index))
      // HWC pair order: top, bottom, left, right, then zero for channels.
      val originalPadList = List(conv.cfg.pt, conv.cfg.pb, conv.cfg.pl, conv.cfg.pr, 0, 0)
      val padList = fixPads(conv, originalPadList, khPadded, kwPadded, sh, sw)
      val pad = new Pad(s"${conv.id}_pad", padList, 0, inputTds, inputTis, None)

      //5. Create slices
      val slices = makeSlices(conv, sh, sw, conv.id, pad.outTensorDescs, inputTis)

      //6. Create concat
      val sliceInTds = slices.map(_.outTensorDesc)
      require(sliceInTds.distinct.size == 1, s"$msg: slices are not identical - ${sliceInTds.map(_.shape).mkString(", ")}")
      val concat = new Concat(s"${conv.id}_concat", conv.dataFormat.chAxis, sliceInTds, inputTis, None)

      //7. Create conv2d with padded filter, strides=1, and input concat
      val newConvInTds = IndexedSeq(concat.outTensorDesc, newFilters.outTensorDesc) ++ conv.inTensorDescs.drop(2)
      // The kernel is the packed filter's spatial size, kh/sh by kw/sw; the slices already perform
      // the striding, so stride one suffices.
      val cfg = new Cfg2d(newFilters.shape(conv.filterKhIdx), newFilters.shape(conv.filterKwIdx), 1, 1, 0, 0, 0, 0)
      val newConv = Conv2D(conv.id,
                           conv.groups,
                           cfg,
                           conv.dataFormat,
                           conv.filterLayout,
                           newConvInTds,
                           conv.outTensorInfo,
                           Some(new Breadcrumbs(conv.id, false, true)))

      // Example: input height 7, pads 1/1, kernel 3, stride 2 gives output 4; fixPads raises the
      // bottom pad to 2, the padded input of 10 yields 5-row phase slices, and a 2-row kernel
      // again gives 4.
      require(newConv.outShape == conv.outShape,
              s"$msg failed to match conv shape, original: ${conv.outShape} while new: ${newConv.outShape}")

      //8. In edges into pad (or slices) and bias
      require(found.inEdges.length <= 2, s"$msg: expecting 1 or 2 in edges, instead got ${found.inEdges}")
      val inEdges = found.inEdges.collect {

        case edge: LayerEdge if edge.layerTargetIn == conv.bias =>
          List(LayerEdge(edge.layerSourceOut, newConv.bias))
        case edge: LayerEdge if edge.layerTargetIn == conv.input =>
          // Without padding, the Pad layer is left out and the external input fans out to every
          // slice directly.
          if (pad.padsList.sum > 0)
            List(LayerEdge(edge.layerSourceOut, pad.input))
          else
            slices.map(s => LayerEdge(edge.layerSourceOut, s.input)).toList

      } flatten

      //9. out edges from new conv
      val outEdges = found.outEdges.collect {
        // Edges leaving the old conv output are rewired to the new conv; any other out-edge passes
        // through unchanged.
        case edge: LayerEdge if edge.layerSourceOut == conv.output => LayerEdge(newConv.output, edge.layerTargetIn)
        case other                                                 => other
      }

      //10. internal edges
      val slicesEdges: List[LayerEdge] = slices.zipWithIndex.map {
        case (slice, i) =>
          LayerEdge(slice.output, concat.inputs(i))
      }.toList
      val filtersEdge = LayerEdge(newFilters.output, newConv.filters)
      val concatEdge = LayerEdge(concat.output, newConv.input)

      // Pad-to-slice edges exist only when the Pad layer was kept, matching the choice made for
      // the in-edges.
      val graph: Graph[Layer] = if (pad.padsList.sum > 0) {
        val padEdges = slices.map { s =>
          LayerEdge(pad.output, s.input)
        }.toList

        Graph(filtersEdge :: concatEdge :: slicesEdges ::: padEdges)
      } else {
        Graph(filtersEdge :: concatEdge :: slicesEdges)
      }

      new GraphImplant(graph, inEdges, outEdges)
    }
  }

  /**
   * Returns the six-entry pad list in the conv's layout, with bottom and right pads grown when the
   * padded kernel needs more input; expects a 3D input and an HWC-ordered list.
   */
  def fixPads(conv2D: Conv2D, list: List[Int], kh: Int, kw: Int, sh: Int, sw: Int): List[Int] = {
    def calcMinInput(output: Int, k: Int, s: Int): Int = {
      // Smallest input extent that yields the given output, e.g. k=4, output 4, s=2 gives 4 + 3*2
      // = 10.
      k + (output - 1) * s
    }

    def calcImagePad(input: Int, output: Int, k: Int, s: Int, prePad: Int, postPad: Int): Int = {
      val minInputPadded = calcMinInput(output, k, s)
      // A negative result means spare input, but it is floored at -postPad so the trailing pad
      // cannot go below zero.
      math.max(minInputPadded - (prePad + input + postPad), -postPad)
    }

    require(conv2D.input.shape.size == 3, s"$msg input shape expected to be 3d, instead ${conv2D.input}")
    require(list.size == 6, s"$msg pad list expected to be of length 6, instead $list")
    val inputH = conv2D.input.shape(conv2D.dataFormat.hAxis)
    val inputW = conv2D.input.shape(conv2D.dataFormat.wAxis)

    val outputH = conv2D.output.shape(conv2D.dataFormat.hAxis)
    val outputW = conv2D.output.shape(conv2D.dataFormat.wAxis)

    val fixH = calcImagePad(inputH, outputH, kh, sh, list(0), list(1))
    val fixW = calcImagePad(inputW, outputW, kw, sw, list(2), list(3))

    val fixedHwcList =
      // Only trailing pads change; when either correction is positive both are added, so a
      // negative correction on the other axis trims that axis's trailing pad.
      if (fixH > 0 || fixW > 0) List(list(0), list(1) + fixH, list(2), list(3) + fixW, list(4), list(5)) else list

    conv2D.dataFormat match {
      case DataF.HWC => fixedHwcList
      // The list built in HWC order is reordered for CHW.
      case DataF.CHW => HwcToChw.padListToChw(fixedHwcList)
    }
  }
}
