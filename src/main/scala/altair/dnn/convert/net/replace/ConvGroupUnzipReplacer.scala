/*
 * Splits convolutions whose group count is not supported directly into one ungrouped convolution
 * per group. The public replacer runs the internal graph rewrite first, then two
 * ConstAdapterReplacer passes over its output. The internal rewrite matches a Conv2D and the
 * single layer after it. It slices the input along channels and slices the filter, bias and, when
 * needed, a Prelu alpha constant per group. It wires slice i into convolution i and joins the
 * results with a channel Concat. When the following layer is an activation that alone consumes the
 * convolution, that layer is cloned per group and the Concat goes after the clones; otherwise the
 * Concat sits between the new convolutions and the original following layer.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.loader.DeferredTensorAdapter
import altair.dnn.common.model.QtypeScala.{floatsToJava, mlToJava, scml}
import altair.dnn.common.model.layers._
import altair.dnn.common.model.layers.DataFormatScala.DataFormatOps
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, TensorOutInfo}
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant, GraphReplacer, Node}
import altair.graph.lib.matcher.Matcher
import dsp.DspLayerAdvisor
import helpers.Pad2dCfg
import uni_extensions.logging.LoggingKt.Logger

/** Class for sequentially applying ConvGroupUnzipReplacerInternal and ConstAdapterReplacer. Is used for replacing the
  * Conv2D layer with more than 1 groups by multiple Conv2D layers, slices and concatenates.
  */
case class ConvGroupUnzipReplacer() extends LayerReplacer {

  /** Replaces Conv2D layer with more than 1 groups by multiple Conv2D layers, slices and concatenates and then
    * applies ConstAdapterReplacer twice.
    */
  override def replace(net: LayerNet): LayerNet = {
    Logger.debug(s"ConvGroupUnzipReplacer replacement")

    // The adapter passes run after the internal rewrite, so they see the ConstAdapter layers it
    // inserts for the first filter, bias and alpha slices.
    val replacers = List(
      ConvGroupUnzipReplacerInternal(),
      ConstAdapterReplacer(),
      ConstAdapterReplacer()
    )

    // Each replacer receives the net produced by the one before it, starting from the input net.
    replacers.foldLeft(net)((g, lr) => lr.replace(g))
  }
}

/**
  * Class for ConvGroupUnzipReplacer replacement. It replaces Conv2D layer with more than 1 groups
  * by multiple Conv2D layers, slices and concatenates.
  */
case class ConvGroupUnzipReplacerInternal() extends LayerGraphReplacer {
  override val msg: String = "Conv2d with groups > 1 && groups != [1,2,4,8] => multiple convolutions with groups == 1"

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    /** Matches Conv2D layers that need to be unzipped */
    private val convGroupUnzipMatcher = new Matcher[Layer] {
      // A Conv2D matches only when both conditions hold: the advisor rejects its kernel size,
      // group count and channel counts, and the group count is not 1, 2, 4 or 8. For example,
      // groups 3 with a rejected configuration matches, while groups 4 never matches whatever the
      // advisor reports.
      override def matches[B <: Layer](m: B): Boolean =
        m match {
          case d: Conv2D =>
            def shouldUnzip(conv: Conv2D): Boolean = {
              // ci and co are read from the filter tensor's in- and out-channel positions, not
              // from the input activation.
              val ci = conv.filters.shape(conv.filterInChIdx)
              val co = conv.filters.shape(conv.filterOutChIdx)
              val validConvGroup = DspLayerAdvisor.isValidConvGroup(conv.cfg.kh, conv.cfg.kw, conv.groups, ci, co)
              !validConvGroup && !IndexedSeq(1, 2, 4, 8).contains(conv.groups)
            }
            shouldUnzip(d)
          case _ => false
        }
    }

    // The pattern is the matched Conv2D followed by a node matching AnyLayer(1);
    // generateReplacement takes that second node as secondLayer.
    override val matcher: Graph[Matcher[Layer]] =
      GraphBuilder[Matcher[Layer]](convGroupUnzipMatcher, new AnyLayer(1))

    // Returns the found implant unchanged when the filter is not rank 4. Otherwise it builds a new
    // implant whose inbound edges feed the original input, filter, bias and secondLayer's external
    // inputs into the new slices and adapters, and whose outbound edges leave from the Concat or
    // from the kept secondLayer.
    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // Topological order puts the convolution before its consumer, so the pair destructures as
      // (conv, secondLayer).
      val (conv: Conv2D, secondLayer: Layer) = convert2[Conv2D, Layer](found.subGraph.topoSort)
      val inLayerEdges = found.inEdges.collect { case e: LayerEdge => e }
      // The data, filter and bias producers come from the first inbound edge at target ports 0, 1
      // and 2; head throws if a port has no inbound edge.
      val inputLo = inLayerEdges.filter(e => e.layerTargetIn.index == 0).head.layerSourceOut
      val filterLo = inLayerEdges.filter(e => e.layerTargetIn.index == 1).head.layerSourceOut
      val biasLo = inLayerEdges.filter(e => e.layerTargetIn.index == 2).head.layerSourceOut
      // convOutEdges are edges where the convolution itself feeds a layer outside the pattern;
      // secondLayerInEdges are the consumer's external inputs, such as a Prelu alpha.
      val outEdges = found.outEdges.collect { case e: LayerEdge => e }
      val convOutEdges = outEdges.filter(e => e.layerSourceOut.layer == conv)
      val secondLayerInEdges = inLayerEdges.filter(e => e.layerTargetIn.layer == secondLayer)

      val activations = found.subGraph.nodesVals.collect { case x: Activation => x }
      // The consumer is cloned per group only if the pattern holds an Activation and nothing
      // outside the pattern reads the convolution. If the convolution's output also leaves the
      // pattern, the original consumer is kept behind a single Concat.
      val hasActivation = activations.nonEmpty && convOutEdges.isEmpty

      // Only rank-4 filters are split; anything else is left exactly as matched.
      if (filterLo.shape.size != 4) {
        return found
      }

      // The filter and bias producers are treated as Const layers; their payloads are sliced
      // through DeferredTensorAdapter below.
      val filter = convert[Const](new Node(filterLo.layer) :: Nil)
      val bias = convert[Const](new Node(biasLo.layer) :: Nil)

      //FILTERS
      val groups = conv.groups
      val outChDim = conv.filterOutChIdx
      val outChSize = filter.shape(outChDim)
      // Integer division: with 12 output channels and 3 groups, each new convolution gets 4.
      val outPerGroup = outChSize / groups

      import ReplacerUtils._

      // The out-channel axis is split into (groups, outPerGroup). A [3,3,4,12] filter with
      // out-channel index 3 and groups 3 becomes [3,3,4,3,4], so group i is a unit-width slice on
      // that axis.
      val filterExpandShape = ShapeScala(
        filterLo.shape.take(outChDim) ++ IndexedSeq(groups, outPerGroup) ++ filterLo.shape.drop(outChDim + 1)
      )

      val zeros = filterExpandShape.map(x => 0).toList
      val ones = filterExpandShape.map(x => 1).toList
      val strides = ones
      val dim = outChDim
      val filterSlices: IndexedSeq[Const] = {
        (0 until groups).map { i =>
          // begin is 0 everywhere except i on the groups axis, and end is the full extent except
          // i+1 there. Slice i of [3,3,4,3,4] therefore covers [3,3,4,1,4].
          val begin = zeros.take(dim) ++ List(i) ++ zeros.drop(dim + 1)
          val end = (filterExpandShape.take(dim) ++ List(i + 1) ++ filterExpandShape.drop(dim + 1)).toList
          val ranges = rangesCalc(begin, end, strides, filterExpandShape)

          val oMl = scml(filterLo.tensorDesc.qtype)
          val filterMlAx = filter.qtype.mlAxis
          // The quantization multipliers are cut with the same ranges, so each slice keeps only
          // the multipliers of its own output channels.
          val outMl = getFilterMlSlices(oMl, filterMlAx, filterExpandShape, ranges, conv.dataFormat)

          val outTds = IndexedSeq(
            new TensorOutInfo(
              filterLo.tensorDesc.qtype
                .withMl(filterLo.tensorDesc.qtype.mlAxis, floatsToJava(outMl))
            )
          )

          // Slice ids append "_cgu" and the group index; the clone naming further down relies on
          // the same suffix in convolution ids.
          val id = filter.id + s"_cgu$i"
          val newFilterShape = ShapeScala(
            filterLo.shape.take(dim) ++ IndexedSeq(outPerGroup) ++ filterLo.shape.drop(dim + 1)
          )

          // The transform reshapes the payload to the expanded shape, takes slice i and reshapes
          // to newFilterShape, e.g. [3,3,4,1,4] becomes [3,3,4,4]. The input-channel axis stays
          // whole, while each new convolution sees an input slice of C/groups channels.
          val tensorHolder = new DeferredTensorAdapter(
            filter.payload,
            _.reshape(filterExpandShape).slice(ranges).reshape(newFilterShape)
          )
          Const(
            id,
            tensorHolder,
            newFilterShape,
            filterLo.tensorDesc.qtype.withMl(filterLo.tensorDesc.qtype.mlAxis, floatsToJava(outMl)),
            filterLo.layer.asInstanceOf[Const].recurrentValuesOpt,
            outTds,
            filter.breadcrumbsOpt
          )
        }
      }

      //BIASES
      val biasExpandShape = ShapeScala(
        IndexedSeq(conv.groups, biasLo.shape.last / conv.groups)
      )

      val biasZeros = biasExpandShape.map(_ => 0).toList
      val biasOnes = biasExpandShape.map(_ => 1).toList
      val biasStrides = biasOnes
      val biasGroupDim = 0
      // The bias is viewed as [groups, last/groups] and sliced along axis 0. A [12] bias with 3
      // groups becomes [3,4], and slice i reshapes to [4], keeping any leading dimensions of the
      // original shape.
      val biasSlices: IndexedSeq[Const] = {
        (0 until groups).map { i =>
          val begin = biasZeros.take(biasGroupDim) ++ List(i) ++ biasZeros.drop(biasGroupDim + 1)
          val end = (biasExpandShape.take(biasGroupDim) ++ List(i + 1) ++ biasExpandShape.drop(biasGroupDim + 1)).toList
          val ranges = rangesCalc(begin, end, biasStrides, biasExpandShape)

          val oMl = scml(biasLo.tensorDesc.qtype)
          val outMl = slicedMl(oMl, biasExpandShape, ranges)

          val outTds = IndexedSeq(
            new TensorOutInfo(
              biasLo.tensorDesc.qtype
                .withMl(biasLo.tensorDesc.qtype.mlAxis, floatsToJava(outMl))
            )
          )

          val id = biasLo.layer.id + s"_cgu$i"
          val newBiasShape = ShapeScala(
            biasLo.shape.dropRight(1) ++ IndexedSeq(biasLo.shape.last / groups)
          )

          val tensorHolder =
            new DeferredTensorAdapter(bias.payload, _.reshape(biasExpandShape).slice(ranges).reshape(newBiasShape))
          Const(
            id,
            tensorHolder,
            newBiasShape,
            biasLo.tensorDesc.qtype.withMl(biasLo.tensorDesc.qtype.mlAxis, floatsToJava(outMl)),
            biasLo.layer.asInstanceOf[Const].recurrentValuesOpt,
            outTds,
            biasLo.layer.breadcrumbsOpt
          )
        }
      }
      // INPUT
      val input = inputLo.layer
      val id = input.id

      // Input slices
      val inputChDim = conv.chAxis
      val inputZeros = inputLo.shape.map(_ => 0)
      val inputStrides = inputLo.shape.map(_ => 1).toList
      val inputSlices: IndexedSeq[StrideSlice] = (0 until groups).map { i =>
        val inTds = IndexedSeq(inputLo.tensorDesc)
        // Group i reads channels [i*C/groups, (i+1)*C/groups); with C=12 and 3 groups, group 1
        // reads channels 4 to 8. Because it multiplies before dividing, the ranges stay contiguous
        // and cover all C channels even when C is not a multiple of groups: C=10 gives 0–3, 3–6,
        // 6–10.
        val szB = IndexedSeq(i * inputLo.shape(inputChDim) / groups)
        val szE = IndexedSeq((i + 1) * inputLo.shape(inputChDim) / groups)
        val begin = (inputZeros.take(inputChDim) ++ szB ++ inputZeros.drop(inputChDim + 1)).toList
        val end = (inputLo.shape.take(inputChDim) ++ szE ++ inputLo.shape.drop(inputChDim + 1)).toList
        val oMl = scml(inputLo.tensorDesc.qtype)
        val mlAxis = inputLo.qtype.mlAxis
        val ranges = rangesCalc(begin, end, inputStrides, inputLo.shape)
        // The input's multipliers are cut to the same channel range, following the convolution's
        // data format.
        val outMl = getMlSlicesForHwcChw(oMl, mlAxis, inputLo.shape, ranges, conv.dataFormat)
        val outTds = IndexedSeq(
          new TensorOutInfo(
            inputLo.tensorDesc.qtype
              .withMl(mlAxis, floatsToJava(outMl))
          )
        )
        // Slice ids are the input layer id with the group index appended directly; both masks are
        // zero, so begin and end apply exactly as given.
        StrideSlice(
          s"$id$i",
          begin,
          end,
          inputStrides,
          Pad2dCfg.NoPad,
          begin_mask = 0,
          end_mask = 0,
          inTds,
          outTds,
          None
        )
      }

      // Unzipped convs
      val newConvs: IndexedSeq[Conv2D] = (0 until groups).map { i =>
        // Each new convolution has groups = 1 and reuses the kernel config, data format and filter
        // layout. Its input descriptors come from slice i of the input, filter and bias, in ports
        // 0, 1 and 2.
        val id = conv.id + s"_cgu$i"
        val inTensorDescs = IndexedSeq(
          inputSlices(i).output.tensorDesc,
          filterSlices(i).output.tensorDesc,
          biasSlices(i).outTensorDesc
        )
        val oMl = scml(conv.output.tensorDesc.qtype).map(_.toDouble)
        // The original output multipliers are divided into groups shares, and share i goes to
        // convolution i, in the same order the Concat joins the outputs.
        val outMl = getMlSlicesByDiv(oMl, groups, i)
        val outTds = IndexedSeq(
          new TensorOutInfo(
            conv.output.tensorDesc.qtype
              .withMl(conv.output.tensorDesc.qtype.mlAxis, mlToJava(outMl))
          )
        )
        Conv2D(
          id,
          groups = 1,
          conv.cfg,
          conv.dataFormat,
          conv.filterLayout,
          inTensorDescs,
          outTds,
          breadcrumbsOpt = None
        )
      }

      // Filter Const -> ConstAdapter
      val fConst = filterSlices.head
      // The first filter slice becomes a ConstAdapter whose input is the original filter
      // descriptor, so the original filter Const stays connected through filterInEdges; the other
      // filter slices are free-standing Consts.
      val fConstAdapter = new ConstAdapter(
        fConst.id,
        fConst.payload,
        fConst.shape,
        fConst.qtype,
        IndexedSeq(filterLo.tensorDesc),
        fConst.outTensorInfo
      )

      // Bias Const -> ConstAdapter
      val bConst = biasSlices.head
      // Same wrapping for the bias: the original bias feeds this adapter, which stands in for bias
      // slice 0.
      val bConstAdapter = new ConstAdapter(
        bConst.id,
        bConst.payload,
        bConst.shape,
        bConst.qtype,
        IndexedSeq(biasLo.tensorDesc),
        bConst.outTensorInfo
      )

      // Per-group activations (empty if there are none) and the Concat joining the results
      val newActivations: Seq[Layer] = {
        if (hasActivation) {
          newConvs.zipWithIndex.map {
            case (conv, index) =>
              // The clone id is secondLayer's id plus the convolution's "_cguN" suffix, e.g. group
              // 2 gets secondLayer.id + "_cgu2".
              val convSuffixIndex = conv.id.lastIndexOf("_cgu")
              val id = secondLayer.id + conv.id.substring(convSuffixIndex)

              val mlSlice = getMlSlicesByDiv(scml(secondLayer.output.qtype).map(x => x), groups, index)
              val outTds = IndexedSeq(
                new TensorOutInfo(
                  secondLayer.outTensorInfo.head.qtype
                    .withMl(secondLayer.outTensorInfo.head.qtype.mlAxis, mlToJava(mlSlice)),
                  secondLayer.outTensorInfo.head.semantics
                )
              )
              // Each clone takes convolution i's output descriptor first, then the descriptors of
              // secondLayer's external inputs, and gets the i-th share of secondLayer's output
              // multipliers.
              secondLayer.clone(
                IndexedSeq(conv.output.tensorDesc) ++ secondLayerInEdges.map(x => x.layerSourceOut.tensorDesc),
                outTds,
                id,
                breadcrumbs = Some(Breadcrumbs(id, false, false))
              )
          }
        } else Nil
      }

      // The Concat joins along the channel axis and reuses the first output descriptor of the
      // layer whose full result it replaces: secondLayer when activations are cloned, the
      // convolution otherwise.
      val concat = {
        if (hasActivation) {
          Concat(
            s"${conv.id}_cgu_acon",
            conv.dataFormat.chAxis,
            newActivations.map(x => x.outTensorDesc).toIndexedSeq,
            secondLayer.outTensorInfo.take(1),
            breadcrumbsOpt = Some(Breadcrumbs(secondLayer.id, false, true))
          )
        } else {
          Concat(
            s"${conv.id}_cgu_ccon",
            conv.dataFormat.chAxis,
            newConvs.map(_.outTensorDesc),
            conv.outTensorInfo.take(1),
            breadcrumbsOpt = Some(Breadcrumbs(conv.id, false, true))
          )
        }
      }

      // Prelu case with a non-scalar alpha const: the const is sliced per group
      val isPrelu = secondLayer.isInstanceOf[Prelu]
      // Alpha slicing is needed only for a Prelu whose first external input is not scalar; a
      // scalar alpha is shared by all clones.
      val preluConstFixNeeded =
        isPrelu && !secondLayerInEdges.head.layerSourceOut.tensorDesc.shape.isScalar
      // Lazy, so the slices and adapter are built only where preluConstFixNeeded is checked;
      // preluConstAdapter takes head, which would throw on the empty list.
      lazy val preluConstSlices: Seq[Const] = {
        if (preluConstFixNeeded) {
          val preluConst = secondLayerInEdges.head.layerSourceOut.layer.asInstanceOf[Const]
          // The last alpha axis is split into (groups, last/groups) and sliced on the axis just
          // before the last. For example, [1,1,12] with 3 groups becomes [1,1,3,4], and slice i
          // reshapes to [1,1,4].
          val preluExpandShape =
            ShapeScala(
              preluConst.shape.dropRight(1) ++ IndexedSeq(conv.groups, preluConst.shape.last / conv.groups)
            )

          val zeros = preluExpandShape.map(_ => 0).toList
          val ones = preluExpandShape.map(_ => 1).toList
          val strides = ones
          val dim = preluExpandShape.size - 2

          (0 until groups).map { i =>
            val begin = zeros.take(dim) ++ List(i) ++ zeros.drop(dim + 1)
            val end =
              (preluExpandShape.take(dim) ++ List(i + 1) ++ preluExpandShape.drop(
                dim + 1
              )).toList

            val ranges = rangesCalc(begin, end, strides, preluExpandShape)

            val oMl = scml(preluConst.output.tensorDesc.qtype)
            val preluMlAx = preluConst.qtype.mlAxis
            // A single multiplier covers the whole tensor and is reused for every slice; otherwise
            // only the shape and ranges from mlAxis onward are used to cut the multipliers.
            val outMl = if (oMl.size == 1) { // scalar in terms of multiplier
              oMl
            } else {
              slicedMl(oMl, ShapeScala(preluExpandShape.drop(preluMlAx)), ranges.drop(preluMlAx))
            }

            val outTds = IndexedSeq(
              new TensorOutInfo(
                qtype = preluConst.output.tensorDesc.qtype
                  .withMl(preluMlAx, floatsToJava(outMl))
              )
            )

            val id = preluConst.id + s"_cgu$i"
            val newPreluShape = ShapeScala(
              preluConst.shape.dropRight(1) ++ IndexedSeq(preluConst.shape.last / groups)
            )

            val tensorHolder =
              new DeferredTensorAdapter(
                preluConst.payload,
                _.reshape(preluExpandShape).slice(ranges).reshape(newPreluShape)
              )
            Const(
              id,
              tensorHolder,
              newPreluShape,
              preluConst.output.tensorDesc.qtype.withMl(preluMlAx, floatsToJava(outMl)),
              outTensorInfo = outTds,
              recurrentValuesOpt = preluConst.recurrentValuesOpt
            )
          }
        } else {
          Nil
        }
      }
      // As with the filter and bias, the first alpha slice is wrapped so that the original alpha
      // Const feeds it.
      lazy val preluConstAdapter: ConstAdapter = {
        val preluFirstConst = preluConstSlices.head
        new ConstAdapter(
          preluFirstConst.id,
          preluFirstConst.payload,
          preluFirstConst.shape,
          preluFirstConst.qtype,
          IndexedSeq(secondLayerInEdges.head.layerSourceOut.tensorDesc),
          preluFirstConst.outTensorInfo
        )
      }

      // Decides how secondLayer's external inputs enter the implant. With cloned Prelus, a
      // non-scalar alpha goes into the adapter and a scalar alpha fans out to every clone's alpha
      // port; in all other cases the original edges are kept unchanged.
      val newSecondLayerInEdges: Seq[LayerEdge] = {
        if (secondLayerInEdges.nonEmpty) {
          // The alpha is rewired only when the Prelu is replaced by per-group clones.
          if (isPrelu && hasActivation) {
            val preluConst = secondLayerInEdges.head.layerSourceOut.layer
            if (preluConstFixNeeded) {
              LayerEdge(preluConst.output, preluConstAdapter.input) :: Nil
            } else {
              newActivations.map(a => LayerEdge(preluConst.output, a.asInstanceOf[Prelu].alpha))
            }
          } else
            secondLayerInEdges
        } else {
          Nil
        }
      }

      // Edges
      val innerEdges: List[LayerEdge] = {
        // Input slice i feeds the data port of convolution i.
        val inputSlicesToConvs = (inputSlices zip newConvs).map {
          case (s, conv) =>
            LayerEdge(s.output, conv.input)
        }

        // Group 0 is fed by the adapter and groups 1 onward by their own slice Consts, because the
        // head slices appear only through the adapters.
        val bSlicesToConvs = LayerEdge(bConstAdapter.output, newConvs.head.bias) :: List() ++
          (biasSlices.tail zip newConvs.tail).map {
            case (b, c) =>
              LayerEdge(b.output, c.bias)
          }.toList

        val filterSlicesToConvs = LayerEdge(fConstAdapter.output, newConvs.head.filters) :: List() ++
          (filterSlices zip newConvs).tail
            .map {
              case (f, c) =>
                LayerEdge(f.output, c.filters)
            }

        val innerEdges = inputSlicesToConvs ++ bSlicesToConvs ++ filterSlicesToConvs ++ {
          if (!hasActivation) {
            val convsToConcat = newConvs.zipWithIndex.map {
              case (c, i) => LayerEdge(c.output, concat.inputs(i))
            }
            // Without cloning, the first edge of the matched subgraph gives the port where the
            // convolution fed secondLayer. The Concat now feeds that port, which keeps secondLayer
            // in the new graph.
            val convToSecondLayerEdge = found.subGraph.edgesSet().collect { case le: LayerEdge => le }.head
            val concatToSecondLayer = IndexedSeq(LayerEdge(concat.output, convToSecondLayerEdge.layerTargetIn))

            convsToConcat ++ concatToSecondLayer
          } else {
            // With cloning, convolution i feeds activation i, and activation i feeds Concat input
            // i. For a sliced alpha, the adapter or slice i also feeds input 1 of the clone.
            val convsToActivations = newConvs.zip(newActivations).map {
              case (c, a) => LayerEdge(c.output, a.input)
            }
            val activationsToConcat = newActivations.zipWithIndex.map {
              case (a, i) => LayerEdge(a.output, concat.inputs(i))
            }
            val preluCaseEdges =
              if (preluConstFixNeeded) // Add Const to activation edges
                LayerEdge(preluConstAdapter.output, newActivations.head.inputs(1)) :: List() ++
                  (preluConstSlices zip newActivations).tail
                    .map {
                      case (pConst, activation) =>
                        LayerEdge(pConst.output, activation.inputs(1))
                    }
              else List()

            convsToActivations ++ activationsToConcat ++ preluCaseEdges
          }
        }
        innerEdges.toList
      }
      // The original input fans out to every slice, while the original filter and bias each feed
      // only their adapter.
      val inputInEdges = inputSlices.map(s => LayerEdge(inputLo, s.input)).toList
      val filterInEdges = List(LayerEdge(filterLo, fConstAdapter.input))
      val biasInEdgesToSlices = List(LayerEdge(biasLo, bConstAdapter.input))

      val replacedGraph = Graph(innerEdges)

      val newInEdges = biasInEdgesToSlices ++ inputInEdges ++ newSecondLayerInEdges ++ filterInEdges

      // With cloning, every outbound edge starts at the Concat, since hasActivation implies
      // nothing left the convolution directly. Otherwise edges from secondLayer are kept, and
      // edges that left the convolution now leave the Concat, which carries the full-channel
      // result.
      val newOutEdges = {
        if (hasActivation)
          outEdges.map { e =>
            LayerEdge(concat.output, e.layerTargetIn)
          }
        else
          outEdges.map { e =>
            e.source.t match {
              case l: Layer if l == secondLayer => e
              case _                            => LayerEdge(concat.output, e.layerTargetIn)
            }
          }
      }
      GraphImplant(replacedGraph, newInEdges, newOutEdges)
    }
  }
}
