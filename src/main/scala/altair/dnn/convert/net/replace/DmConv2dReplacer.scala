/*
 * Splits a grouped Conv2D whose output channel count is a whole multiple, greater than one, of its
 * input channel count into one conv per multiplier step, then interleaves their outputs back into
 * the original channel order. DmConv2dReplacer runs the internal graph replacer first and then two
 * ConstAdapterReplacer passes. The internal replacer matches the conv together with the layer
 * after it. It slices the filter, bias and, for a non-scalar Prelu, alpha constants into per-step
 * Consts whose data is cut lazily. It then wires conv, optional cloned activation, split reshape,
 * concat and a final reshape back to the conv's output shape.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.loader.DeferredTensorAdapter
import altair.dnn.common.model.QtypeScala.{floatsToJava, mlToJava, scml}
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import uni_extensions.logging.LoggingKt.Logger

import altair.graph.lib.graph.{Edge, Graph, GraphBuilder, GraphImplant, GraphReplacer, Node}
import altair.graph.lib.matcher.Matcher

import scala.collection.immutable._

case class DmConv2dReplacer() extends LayerReplacer {

  override def replace(net: LayerNet): LayerNet = {
    Logger.debug("DmConv2dReplacer replacement")
    // The replacers run left to right, each taking the net returned by the one before, so the
    // constant adapters created by the internal pass exist when the ConstAdapterReplacer passes
    // run.
    val replacers = DmConv2dReplacerInternal() :: ConstAdapterReplacer() :: new ConstAdapterReplacer() :: Nil
    replacers.foldLeft(net)((n, r) => r.replace(n))
  }
}

case class DmConv2dReplacerInternal() extends LayerGraphReplacer {
  override val msg = "DmConv2dReplacer"

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    private val dmConvMatcher = new Matcher[Layer] {

      override def matches[B <: Layer](m: B): Boolean = m match {
        // Only grouped convs qualify; an ungrouped conv or any other layer type is rejected
        // without reading channel sizes.
        case conv: Conv2D if conv.groups > 1 && isLegalDepthMultiplier(conv) => true
        case _                                                               => false
      }

      // Example: 8 input channels and 16 output channels give a quotient of 2 with remainder 0, so
      // it matches; 8 to 12 leaves a remainder and 8 to 8 gives 1, so neither matches.
      private def isLegalDepthMultiplier(conv2D: Conv2D): Boolean = {
        conv2D.output.shape(conv2D.chAxis) / conv2D.input.shape(conv2D.chAxis) > 1 &&
        conv2D.output.shape(conv2D.chAxis) % conv2D.input.shape(conv2D.chAxis) == 0
      }
    }

    // Pattern of two nodes: the qualifying conv and one arbitrary layer, which becomes secondLayer
    // in generateReplacement.
    override val matcher: Graph[Matcher[Layer]] = GraphBuilder(
      dmConvMatcher,
      AnyLayer(1)
    )

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {

      // Topological order places the conv first and the layer it feeds second.
      val (conv, secondLayer) = convert2[Conv2D, Layer](found.subGraph.topoSort)

      val inLayerEdges = found.inEdges.collect { case e: LayerEdge => e }
      // External edges are picked by target input slot: 0 is the data input, 1 the filter, 2 the
      // bias. The head call throws if the conv has no edge on one of these slots.
      val inputLo      = inLayerEdges.filter(e => e.layerTargetIn.index == 0).head.layerSourceOut
      val filterLo     = inLayerEdges.filter(e => e.layerTargetIn.index == 1).head.layerSourceOut
      val biasLo       = inLayerEdges.filter(e => e.layerTargetIn.index == 2).head.layerSourceOut

      val outEdges         = found.outEdges.collect { case e: LayerEdge => e }
      val convOutEdges     = outEdges.filter(e => e.layerSourceOut.layer == conv)
      val secondLayerInEdges = inLayerEdges.filter(e => e.layerTargetIn.layer == secondLayer)
      // An activation is folded into the split only when the conv's output has no consumer outside
      // the match; otherwise the second layer is left in place and only the conv is rewritten.
      val hasActivation    = found.subGraph.nodesVals.collect { case a: Activation => a }.nonEmpty && convOutEdges.isEmpty

      // only 4D filters are handled, anything else is left unchanged
      if (filterLo.shape.size != 4) return found

      val filter     = convert[Const](Node(filterLo.layer) :: Nil)
      val bias       = convert[Const](Node(biasLo.layer) :: Nil)

      // With the running example of 8 input channels, 16 output channels and 8 groups,
      // depthMultiplier is 2.
      val depthMultiplier = conv.output.shape(conv.chAxis) / conv.input.shape(conv.chAxis)
      val groups          = conv.groups

      val outChDim        = conv.filterOutChIdx

      val fOutChSize        = filter.shape(outChDim)
      // Continuing the example, a filter with 16 out-channels and 8 groups has 2 filters per
      // group.
      val outPerGroup       = fOutChSize / groups

      // The out-channel axis is split into (groups, outPerGroup), so the per-group index sits at
      // outChDim + 1, which the slices below cut along.
      val filterExpandShape = filterLo.shape.spliceReshapeDim(outChDim, IndexedSeq(groups, outPerGroup))
      val zeros             = ShapeScala(filterExpandShape.map(_ => 0))
      val ones              = ShapeScala(filterExpandShape.map(_ => 1))
      val strides           = ones

      // One filter Const is built per multiplier step.
      val filterSlices = for (i <- 0 until depthMultiplier) yield {
        val dim   = outChDim + 1
        // Step i takes per-group indices [i * filterInCh, (i + 1) * filterInCh) in every group.
        // With 1 filter in-channel and 2 per group, step 0 takes index 0 and step 1 takes index 1
        // of each group's pair.
        val begin = zeros.replaceElem(dim, i * filterLo.shape(conv.filterInChIdx))
        val end   = filterExpandShape.replaceElem(dim, (i + 1) * filterLo.shape(conv.filterInChIdx))

        val ranges = rangesCalc(begin.toList, end.toList, strides.toList, filterExpandShape)

        val oMl = scml(filterLo.tensorDesc.qtype)

        val filterMlAx = filter.qtype.mlAxis
        // A single multiplier is shared by the whole tensor and copied unchanged; per-channel
        // multipliers are cut with the same ranges as the weights.
        val outMl = oMl.size match {
          case 1 => oMl
          case _ => ReplacerUtils.getFilterMlSlices(oMl, filterMlAx, filterExpandShape, ranges, conv.dataFormat)
        }
        val outTds     = IndexedSeq(TensorOutInfo(filterLo.tensorDesc.qtype.withMl(filterMlAx, outMl)))
        val id         = filter.id + "_dm" + i
        // The slice has as many out-channels as the conv has input channels, so 16 becomes 8 in
        // the example.
        val newFilterShape = filterLo.shape.replaceElem(conv.filterOutChIdx, inputLo.shape(conv.chAxis))
        // The payload is not sliced here. The function reshapes to the expanded shape, slices and
        // flattens back when the tensor is loaded.
        val tensorHolder = DeferredTensorAdapter(
          filter.payload,
          t => t.reshape(filterExpandShape).slice(ranges).reshape(newFilterShape)
        )
        Const(
          id,
          tensorHolder,
          newFilterShape,
          filterLo.tensorDesc.qtype.withMl(filterMlAx, outMl),
          outTds,
          filterLo.layer.asInstanceOf[Const].recurrentValuesOpt
        )
      }

      // Bias is either 1-D, with channels on axis 0, or 3-D, with channels on the conv's channel
      // axis; any other rank fails with a MatchError.
      val biasChDim = biasLo.shape.size match {
        case 1 => 0
        case 3 => conv.chAxis
      }

      val biasExpandShape = biasLo.shape.spliceReshapeDim(biasChDim, IndexedSeq(conv.groups, biasLo.shape(biasChDim) / conv.groups))
      val biasZeros       = ShapeScala(biasExpandShape.map(i => 0))
      val biasOnes        = ShapeScala(biasExpandShape.map(i => 1))
      val biasStrides     = biasOnes

      val biasSlices = for (i <- 0 until depthMultiplier) yield {
        val dim   = biasChDim + 1
        // Each group's biases are divided evenly across steps. For 16 biases in 8 groups, each
        // group holds 2, so step 0 takes [0, 1) and step 1 takes [1, 2). The product is computed
        // before the division.
        val begin = biasZeros.replaceElem(dim, i * biasExpandShape(dim) / depthMultiplier)
        val end   = biasExpandShape.replaceElem(dim, (i + 1) * biasExpandShape(dim) / depthMultiplier)

        val ranges = rangesCalc(begin.toList, end.toList, biasStrides.toList, biasExpandShape)

        val oMl    = scml(biasLo.tensorDesc.qtype)
        val outMl  = oMl.size match {
          case 1 => oMl
          case _ => slicedMl(oMl, biasExpandShape, ranges)
        }
        val outTds = IndexedSeq(TensorOutInfo(biasLo.tensorDesc.qtype.withMl(biasLo.tensorDesc.qtype.mlAxis, outMl)))
        val id     = biasLo.layer.id + "_dm" + i

        // Each bias slice keeps 1 / depthMultiplier of the channels, for example 16 / 2 = 8.
        val newBiasShape = biasLo.shape.replaceElem(biasChDim, biasLo.shape(biasChDim) / depthMultiplier)
        val tensorHolder = DeferredTensorAdapter(
          bias.payload,
          t => t.reshape(biasExpandShape).slice(ranges).reshape(newBiasShape)
        )

        Const(
          id,
          tensorHolder,
          newBiasShape,
          biasLo.tensorDesc.qtype.withMl(biasLo.tensorDesc.qtype.mlAxis, outMl),
          outTds,
          biasLo.layer.asInstanceOf[Const].recurrentValuesOpt
        )
      }

      val newConvs = for (i <- 0 until depthMultiplier) yield {

        val id           = conv.id + "_dm" + i
        // Each new conv keeps the original data input descriptor and takes step i's filter and
        // bias descriptors.
        val inTensorDescs = conv.inTensorDescs.take(1) ++ IndexedSeq(filterSlices(i).output.tensorDesc, biasSlices(i).outTensorDesc)
        val outMl = {
          val oMl = scml(conv.output.tensorDesc.qtype).map(_.toDouble)
          oMl.size match {
            case 1 => oMl
            case _ =>
              // Output channel c goes to conv (c % outPerGroup) / filter in-channels; with 1 filter
              // in-channel and dm 2, channels 0,2,4… go to conv 0 and 1,3,5… go to conv 1, matching
              // the concat order below.
              oMl.zipWithIndex
                .collect({ case (ml, index) if index % outPerGroup / filterLo.shape(conv.filterInChIdx) == i => ml })
          }
        }
        val outTds = IndexedSeq(TensorOutInfo(conv.output.tensorDesc.qtype.withMl(conv.output.tensorDesc.qtype.mlAxis, outMl)))

        // Groups, config and layouts are copied from the original conv, so each new conv stays
        // grouped with the same group count.
        Conv2D(id, conv.groups, conv.cfg, conv.dataFormat, conv.filterLayout, inTensorDescs, outTds, None)
      }

      // The channel axis of each conv's output is split into (groups, channels per group); with an
      // activation folded in, the activation's quantisation type is used instead of the conv's.
      val expandReshapes = newConvs.zipWithIndex map { case (c, _) =>
        val itd = (if (hasActivation) IndexedSeq(TensorDesc(c.outShape, secondLayer.output.tensorDesc.qtype)) else c.outTensorDescs)
        val otd = (if (hasActivation) IndexedSeq(TensorOutInfo(secondLayer.output.tensorDesc.qtype)) else c.outTensorDescs.map(TensorOutInfo(_)))
        new Reshape(
          c.id + "_ex",
          c.outShape.spliceReshapeDim(conv.chAxis, IndexedSeq(c.groups, c.outShape(c.chAxis) / c.groups)),
          itd,
          otd
        )
      }

      // Concatenating along the per-group axis interleaves the steps: with 8 groups of 1 channel
      // from each of 2 convs, the result is (8, 2), so after the final reshape channel 2g + i
      // comes from conv i. This is the order the multiplier selection above assumes.
      val concat = new Concat(
        conv.id + "_dmc",
        conv.chAxis + 1,
        expandReshapes.map(_.outTensorDesc),
        expandReshapes.head.outTensorInfo.take(1)
      )

      // Breadcrumbs and output info are those of the last replaced layer: the activation when it
      // was folded in, otherwise the conv.
      val outReshape = Reshape(
        conv.id + "_dmr",
        conv.outShape,
        concat.outTensorDescs,
        (if (hasActivation) expandReshapes.head.outTensorInfo else conv.outTensorInfo).take(1),
        breadcrumbs = Some(Breadcrumbs(if (hasActivation) secondLayer.id else conv.id, false, true))
      )

      // Only the first filter and bias slice get a ConstAdapter fed by the original constant's
      // edge; the remaining slices enter the graph with no incoming edge.
      val fConst         = filterSlices.head
      val fConstAdapter = ConstAdapter(fConst.id, fConst.payload, fConst.shape, fConst.qtype, IndexedSeq(filterLo.tensorDesc), fConst.outTensorInfo)

      val bConst         = biasSlices.head
      val bConstAdapter = ConstAdapter(bConst.id, bConst.payload, bConst.shape, bConst.qtype, IndexedSeq(biasLo.tensorDesc), bConst.outTensorInfo)

      val newActivations: Seq[Layer] = if (hasActivation) {
        for (c <- newConvs) yield {
          val convSuffixIndex = c.id.lastIndexOf("_dm")
          // The activation clone's id is built from the second layer's id plus the conv's "_dmN"
          // suffix, so clone N lines up with conv N.
          val id              = secondLayer.id + c.id.substring(convSuffixIndex)
          // Each clone takes its conv's output as input 0 and keeps descriptors of the second
          // layer's other external inputs, such as a Prelu alpha.
          secondLayer.clone(
            IndexedSeq(c.output.tensorDesc) ++ secondLayerInEdges.map(_.layerSourceOut.tensorDesc),
            secondLayer.outTensorInfo,
            id,
            Some(Breadcrumbs(id, false, false))
          )
        }
      } else {
        List()
      }

      val isPrelu = secondLayer.isInstanceOf[Prelu]
      // Only a non-scalar alpha has to be split per step; a scalar alpha is shared by all clones.
      val preluConstFixNeeded = isPrelu && !secondLayerInEdges.head.layerSourceOut.tensorDesc.shape.isScalar

      // Lazy because preluConstAdapter calls head on this, which would throw on the empty list;
      // both are read only when preluConstFixNeeded holds.
      lazy val preluConstSlices = {
        if (!preluConstFixNeeded) {
          List()
        } else {
          val preluConst = secondLayerInEdges.head.layerSourceOut.layer.asInstanceOf[Const]
          // Assumes channels lie on alpha's last axis and splits it into (groups, channels per
          // group).
          val preluExpandShape = ShapeScala(preluConst.shape.dropRight(1) ++ IndexedSeq(conv.groups, preluConst.shape.last / conv.groups))

          val zeros = preluExpandShape.map(i => 0).toList
          val ones = preluExpandShape.map(i => 1).toList
          val strides = ones

          for (i <- 0 until depthMultiplier) yield {
            val dim   = preluExpandShape.size - 1
            // Same even split as the bias: for 16 channels in 8 groups and a multiplier of 2, step
            // i takes per-group index i.
            val begin = zeros.take(dim) ++ List(i * preluExpandShape.last / depthMultiplier) ++ zeros.drop(dim + 1)
            val end   = preluExpandShape.take(dim) ++ List((i + 1) * preluExpandShape.last / depthMultiplier) ++ preluExpandShape.drop(dim + 1)

            val ranges = rangesCalc(begin, end.toList, strides, preluExpandShape)
            //  Take only slice from preluAxis
            //  i.e. if prelu c axis is {ch = 0, h = 1}, then skip first dim (batch)

            val oMl = scml(preluConst.output.tensorDesc.qtype)

            val preluMlAx = preluConst.qtype.mlAxis
            val outMl = oMl.size match {
              case 1 => oMl
              // Multiplier shape and ranges drop the axes before the multiplier axis, so slicing
              // only covers the axes the multipliers are laid out on.
              case _ => slicedMl(oMl, ShapeScala(preluExpandShape.drop(preluMlAx)), ranges.drop(preluMlAx))
            }
            val outTds = IndexedSeq(TensorOutInfo(preluConst.output.tensorDesc.qtype.withMl(preluMlAx, outMl)))
            val id     = preluConst.id + "_dm" + i

            val newPreluShape = ShapeScala(preluConst.shape.dropRight(1) ++ IndexedSeq(preluConst.shape.last / depthMultiplier))
            val tensorHolder =
              DeferredTensorAdapter(preluConst.payload, t => t.reshape(preluExpandShape).slice(ranges).reshape(newPreluShape))
            Const(
              id,
              tensorHolder,
              newPreluShape,
              preluConst.output.tensorDesc.qtype.withMl(preluMlAx, outMl),
              outTds,
              preluConst.recurrentValuesOpt
            )
          }
        }
      }

      lazy val preluConstAdapter = {
        val preluFirstConst = preluConstSlices.head
        ConstAdapter(
          preluFirstConst.id,
          preluFirstConst.payload,
          preluFirstConst.shape,
          preluFirstConst.qtype,
          IndexedSeq(secondLayerInEdges.head.layerSourceOut.tensorDesc),
          preluFirstConst.outTensorInfo
        )
      }

      // Edges into the second layer pass through unchanged unless a Prelu was folded in. In that
      // case a split alpha feeds the first alpha slice's adapter, while a scalar alpha feeds every
      // cloned Prelu directly.
      val newSecondLayerInEdges = {
        if (secondLayerInEdges.isEmpty) {
          List()
        } else if (!isPrelu || !hasActivation) {
          secondLayerInEdges
        } else {
          val preluConst = secondLayerInEdges.head.layerSourceOut.layer
          if (preluConstFixNeeded) {
            LayerEdge(preluConst.output -> preluConstAdapter.input)::Nil
          } else {
            for (a <- newActivations) yield LayerEdge(preluConst.output -> a.asInstanceOf[Prelu].alpha)
          }
        }
      }

      // wire the new layers
      val bSlicesToConvs = LayerEdge(bConstAdapter.output                      -> newConvs.head.bias) +:
        (biasSlices.tail zip newConvs.tail map (ce => LayerEdge(ce._1.output -> ce._2.bias))).toList
      val filterSlicesToConvs = LayerEdge(fConstAdapter.output -> newConvs.head.filters) +:
        (filterSlices.zip(newConvs).tail map (e => LayerEdge(e._1.output -> e._2.filters))).toList
      val concatToOutReshape = IndexedSeq(LayerEdge(concat.output -> outReshape.input))
      val reshapesToConcat   = expandReshapes.zipWithIndex map (e => LayerEdge(e._1.output -> concat.inputs(e._2)))

      // set internal edges, inner wires that do not go outside have to be constructed now
      val innerEdges: List[Edge[Layer]] = if (!hasActivation) {
        // non-activation case
        val convsToExpandReshapes = newConvs.zip(expandReshapes) map (e => LayerEdge(e._1.output -> e._2.input))

        // In the unfolded case the single edge inside the match runs from the conv to the second
        // layer; its target slot now receives the rebuilt output.
        val convToSecondLayerEdge = found.subGraph.edgesSet.collect { case e: LayerEdge => e }.head
        val outReshapeToSecondLayer = IndexedSeq(LayerEdge(outReshape.output -> convToSecondLayerEdge.layerTargetIn))

        bSlicesToConvs ++ filterSlicesToConvs ++ convsToExpandReshapes ++
          reshapesToConcat ++ concatToOutReshape ++ outReshapeToSecondLayer
      } else {
        val convsToActivations       = newConvs.zip(newActivations) map (e => LayerEdge(e._1.output -> e._2.input))
        val activationsToExpandReshapes = newActivations.zip(expandReshapes) map (e => LayerEdge(e._1.output -> e._2.input))

        // Alpha goes to input 1 of each clone: the adapter feeds clone 0 and slice N feeds clone
        // N.
        val preluCaseEdges: List[Edge[Layer]] = if (preluConstFixNeeded) {
          LayerEdge(preluConstAdapter.output -> newActivations.head.inputs(1)) +: (preluConstSlices.zip(newActivations).tail map (e =>
            LayerEdge(e._1.output -> e._2.inputs(1))
          )).toList
        } else {
          List()
        }

        bSlicesToConvs ++ filterSlicesToConvs ++ convsToActivations ++ activationsToExpandReshapes ++
          reshapesToConcat ++ concatToOutReshape ++ preluCaseEdges
      }

      // Every new conv reads the same original input.
      val inputInEdges        = newConvs map (c => LayerEdge(inputLo -> c.input)) toList
      val filterInEdges       = List(LayerEdge(filterLo -> fConstAdapter.input))
      val biasInEdgesToSlices = List(LayerEdge(biasLo -> bConstAdapter.input))

      val replacedGraph = Graph[Layer, Edge[Layer]](innerEdges)
      val newInEdges    = (biasInEdgesToSlices ++ inputInEdges ++ newSecondLayerInEdges ++ filterInEdges).toList
      val newOutEdges = if (hasActivation) {
        outEdges.map(e => LayerEdge(outReshape.output -> e.layerTargetIn))
      } else {
        // The unfolded second layer stays in the graph, so its own outgoing edges are kept; every
        // other outgoing edge came from the conv and is moved to the final reshape.
        outEdges.map(e => if (e.source.t != null && e.source.t == secondLayer) e else LayerEdge(outReshape.output -> e.layerTargetIn))
      }
      GraphImplant(replacedGraph, newInEdges, newOutEdges)
    }
  }

  /**
   * Builds one range per dimension of inShape, from begin to end (exclusive) with the given
   * stride. For begin (0, 1), end (8, 2), strides (1, 1), this gives 0 until 8 and 1 until 2.
   */
  def rangesCalc(begin: List[Int], end: List[Int], strides: List[Int], inShape: ShapeScala): IndexedSeq[Range] = {
    inShape.zipWithIndex.map {
      case (_, i) =>
        (begin(i) until end(i)).by(strides(i))
    }
  }

  /**
   * Lays the multipliers out as a tensor of inShape, slices it with the same ranges as the weights
   * and returns the selected values as a flat sequence.
   */
  def slicedMl(mls: IndexedSeq[Float], inShape: ShapeScala, ranges: IndexedSeq[Range]): IndexedSeq[Float] = {
    Tensor(mls, inShape).slice(ranges).data.toIndexedSeq
  }

}
