package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.model.layers.{LayerIn, LayerOut, Transform}
import altair.dnn.common.model.net.{FlnEdge, FlnNet, SingletonFln}
import altair.dnn.common.tensor.TensorOutInfo
import altair.graph.lib.graph.Graph
import uni_extensions.common.FeSerializationInfo
import uni_extensions.logging.LoggingKt.Logger

/**
  * This replacer functions by matching the DSP output (MemInfoPerLayerOut) to the DSP input (ExpectedInPerLayerIn)
  * When there's a mismatch between connections, inserts a chain of transforms in between
  */
case class FlnTransformReplacer() extends FlnReplacer {

  /**
    * Given an input and output, plus the serialization mismatch, construct a chain of transforms in between to bridge
    * the gap
    */
  def buildTransformEdges(sourceLayerOut: LayerOut,
                          targetLayerIn: LayerIn,
                          outSerInfo: FeSerializationInfo,
                          inSerInfoList: List[FeSerializationInfo],
                          rootIndex: Int,
                          actualLayerOut: LayerOut): List[FlnEdge] = {
    require(inSerInfoList.nonEmpty,
            s"Input serialization info size for layerIn ${targetLayerIn} recommended by DSP is 0")
    require(inSerInfoList.last != outSerInfo,
            s"Input serialization info ${inSerInfoList.last} for layerIn ${targetLayerIn} recommended by DSP is already provided by layerOut")

    // The first transform will take in the source tensor shape
    val firstTransformId         = s"transform-$rootIndex-${sourceLayerOut.layer.id}"
    val firstTransformTensorDesc = sourceLayerOut.actual.tensorDesc
    val firstTransformLayer = Transform(id = firstTransformId,
                                        inputSerInfo = outSerInfo,
                                        outputSerInfo = inSerInfoList.head,
                                        transformTensorDesc = IndexedSeq(firstTransformTensorDesc),
                                        transformToOutputShapes = IndexedSeq(TensorOutInfo(firstTransformTensorDesc)),
                                        parentId = None)

    // Note the serialization infos here
    // If inSerInfoList == List(SerInfo1, SerInfo2, ..., SerInfoN), we need N transforms
    // Transform chain: (OutSer1 -> SerInfo1) -> (SerInfo2) -> (SerInfo3) -> ... -> SerInfoN
    // transform index:        1            2             3                     ...         N
    val firstTransformFln = SingletonFln(firstTransformLayer, firstTransformId)
    // Fold over all but the first entry so that transform k+1 converts inSerInfoList(k) to
    // inSerInfoList(k + 1). For a list (S1, S2, S3) this gives out->S1, then S1->S2 (index 0),
    // then S2->S3 (index 1), with ids transform-r-src, transform-r-0-src and transform-r-1-src.
    val (lastTransformFln, innerTransformFlnEdges) = inSerInfoList
      .drop(1)
      .zipWithIndex
      .foldLeft((firstTransformFln, List[FlnEdge]())) { (acc, elem) =>
        val (prevTransformFln, flnEdges) = acc
        val (_, index)                   = elem
        val transformId                  = s"transform-$rootIndex-$index-${sourceLayerOut.layer.id}"
        // Transforms keep the shape: each output shape is built from its input descriptor, so the
        // source descriptor carries through the whole chain.
        val transformTensorDesc          = prevTransformFln.output.actual.tensorDesc
        val transformLayer = Transform(id = transformId,
                                       inputSerInfo = inSerInfoList(index),
                                       outputSerInfo = inSerInfoList(index + 1),
                                       transformTensorDesc = IndexedSeq(transformTensorDesc),
                                       transformToOutputShapes = IndexedSeq(TensorOutInfo(transformTensorDesc)),
                                       parentId = None)
        val transformFln       = SingletonFln(transformLayer, transformId)
        val edgeToTransformFln = FlnEdge(sourceLayerOut = prevTransformFln.output, targetLayerIn = transformFln.input)
        (transformFln, flnEdges :+ edgeToTransformFln)
      }

    // Finally, connect the source to the first transform and the last transform to the LayerIn
    val edgeToTransform   = FlnEdge(sourceLayerOut = sourceLayerOut, targetLayerIn = firstTransformFln.input)
    val edgeFromTransform = FlnEdge(sourceLayerOut = lastTransformFln.output, targetLayerIn = targetLayerIn)
    // With a single-entry list there are no inner edges, and only the two boundary edges are
    // returned.
    innerTransformFlnEdges :+ edgeToTransform :+ edgeFromTransform
  }

  override def replace(net: FlnNet): FlnNet = {
    Logger.debug("Performing Fln transform replacement")
    // For each layer find the serialization info from the dsp
    val dspInfos  = net.memInfoPerLayerOut
    val inSerInfo = net.expectedInSiPerLayerIn
    val edges = net.flnGraph.edges
      .collect { case e: FlnEdge if dspInfos.contains(e.sourceLayerOut.tid) && inSerInfo.contains(e.targetLayerIn.tid) => e }

    val edgesWithDsp = edges.map { e =>
      e -> (dspInfos(e.sourceLayerOut.tid).si -> inSerInfo(e.targetLayerIn.tid))
    }
    val mismatches = edgesWithDsp.collect {
      // Only the last entry has to match the output. Edges with an empty list are kept unchanged,
      // so the nonEmpty require in buildTransformEdges is never hit from here.
      case (e, (outSer, inSerList)) if inSerList.nonEmpty && !outSer.equals(inSerList.last) => e -> (outSer -> inSerList)
    }

    // Each mismatched direct edge is removed because its transform chain replaces it.
    val edgesToRetain = net.flnGraph.edges.filterNot(mismatches.map(_._1).contains)
    // rootIndex makes transform ids unique per mismatched edge, even when one source layer feeds
    // several mismatched edges.
    val newEdges = mismatches.zipWithIndex.flatMap {
      case ((e, (outSerInfo, inSerInfoList)), rootIndex) =>
        buildTransformEdges(e.sourceLayerOut,
                            e.targetLayerIn,
                            outSerInfo,
                            inSerInfoList,
                            rootIndex,
                            e.sourceLayerOut.actual)
    }

    val allEdges      = edgesToRetain ++ newEdges
    val replacedGraph = Graph(allEdges)
    FlnNet(net.name, replacedGraph, net.axisConvention, net.networkId, net.metadata)
  }
}
