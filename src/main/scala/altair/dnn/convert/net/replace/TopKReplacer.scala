/*
 * Rewrites TopK layers in a LayerNet in two passes. The first pass takes consumers of a TopK's
 * values output that are not DevNulls and moves them onto a new TopKGather, which reads the TopK's
 * input and its indices output; the TopK's values output is then left feeding a DevNull. The
 * second pass drops a DevNull hanging off a TopK's indices output when that output also feeds a
 * layer outside the match. TopKGatherValidator leaves the graph unchanged and only checks how each
 * TopKGather's indices input is wired.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.TensorOutInfo
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

case class TopKReplacer(
) extends LayerReplacer {

  override def replace(net: LayerNet): LayerNet = {

    val replacers = List(
      TopKToTopKGatherReplacer(),
      TopKGatherDevNullSquasherReplacer(),
    )

    // Each replacer runs on the net returned by the previous one, so the squasher sees the net
    // after the gather rewrite.
    replacers.foldLeft(net)((n, replacer) => replacer.replace(n))
  }

}

case class TopKToTopKGatherReplacer() extends LayerGraphReplacer {

  override val msg: String = "TopKReplacer: values output => indices->gather"

  override val layerOutEqualityMethod: LayerOutEqualityMethod = SHAPE_SAME

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    private val topk = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m.isInstanceOf[TopK]
    }

    // The pattern is a TopK together with the layer that feeds it, so that producer's output can
    // be wired straight into the new gather.
    override val matcher: Graph[Matcher[Layer]] = GraphBuilder(AnyLayer(0), topk)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {

      // The first matched node is the producer; only the TopK is needed by name.
      val (_, topk: TopK) = convert2[Layer, TopK](found.subGraph.nodes)

      val inEdges = found.inEdges.collect { case l: LayerEdge =>
        l
      }
      val outEdges = found.outEdges.collect { case l: LayerEdge =>
        l
      }

      // outEdges can also hold edges from the producer to other consumers, so only edges leaving
      // the TopK are kept here.
      val topkOutEdges = outEdges.filter(e => e.source.t == topk)
      val valsRealOutEdges =
        topkOutEdges
          .filter(_.layerSourceOut == topk.output)
          .filterNot(_.layerTargetIn.layer.isInstanceOf[DevNull])

      /** We only replace if values output of TopK has out actual nodes (not DevNulls) */
      val shouldCreateGather: Boolean = valsRealOutEdges.nonEmpty

      // When the values output feeds only DevNulls, there is nothing to reroute and the match is
      // returned untouched.
      if (!shouldCreateGather) {
        // return the original subgraph
        return found
      }

      // The indices output gets a quantization computed from the TopK input shape but keeps the
      // semantics of the old last output.
      val indicesQtype = TopK.indicesQuantization(topk.inputShape)

      val indicesOTD = IndexedSeq(
        TensorOutInfo(
          indicesQtype,
          topk.outTensorInfo.last.semantics,
        )
      )

      // The clone keeps the id and inputs and output 0, and swaps in the new indices output info.
      val newTopK =
        topk.clone(
          newInDesc = topk.inTensorDescs,
          newOutInfo = topk.outTensorInfo.take(1) ++ indicesOTD,
          newId = topk.id,
          breadcrumbsIdentifier = Some(Breadcrumbs(s"${topk.id}_g_nc", false, false)),
        )

      // The matched pattern has a single edge, producer to TopK, so head is that edge.
      val inputToTopKEdge = found.subGraph.edges
        .collect { case l: LayerEdge =>
          l
        }
        .head
      // The gather's output takes the values tensor desc, so consumers see the same tensor they
      // got from TopK.
      val gather = TopKGather(
        s"${topk.id}_g",
        -1,
        IndexedSeq(inputToTopKEdge.layerSourceOut.tensorDesc, newTopK.outTensorDescs.last),
        IndexedSeq(TensorOutInfo(valsRealOutEdges.head.layerSourceOut.tensorDesc)),
        Some(topk.breadcrumbs),
      )

      val inputToGather = LayerEdge(
        (inputToTopKEdge.layerSourceOut, gather.inputs(0))
      )

      val indicesToGather = LayerEdge(
        (newTopK.outputs(1), gather.inputs(1))
      )
      val gatherEdges = List(inputToGather, indicesToGather)

      // Values edges into DevNulls stay on the new TopK, other values edges move to the gather,
      // indices edges move to the new TopK, and any other edge is kept.
      val newOutEdges = outEdges.map { outEdge =>
        if (topk.output == outEdge.layerSourceOut) {

          if (outEdge.layerTargetIn.layer.isInstanceOf[DevNull])
          // the new outEdge from redirected DevNull.
            LayerEdge((newTopK.output, outEdge.layerTargetIn))
          else
          // TopKGather.output => outEdge.target since the replaced subgraph output is topk.output
            LayerEdge((gather.output, outEdge.layerTargetIn))
        } else if (topk.output1 == outEdge.layerSourceOut) {
          // topk.indices => outEdge.target since the replaced subgraph output is topk.output1
          LayerEdge((newTopK.output1, outEdge.layerTargetIn))
        } else
          outEdge
      }

      // The values output must keep a consumer after its real consumers move. For example, if it
      // fed only a Relu, a DevNull named FakeOutput_of_<id>_0 is added, unless a DevNull was
      // already attached.
      val fakeOutEdge = {

        val hasAlready = outEdges.exists { outEdge =>
          outEdge.layerSourceOut == topk.output && outEdge.layerTargetIn.layer
            .isInstanceOf[DevNull]
        }

        if (!hasAlready) {
          val devNull = DevNull(
            s"FakeOutput_of_${newTopK.id}_0",
            forceFake = false,
            newTopK.outTensorDescs.take(1),
          )
          val edge = LayerEdge(
            (newTopK.outputs(0), devNull.input)
          )
          List(edge)
        } else
          List()
      }

      val internalEdges =
        // The producer appears in the new graph only through its output on these edges, feeding
        // both the new TopK and the gather.
        fakeOutEdge ++ gatherEdges ++ List(LayerEdge((inputToTopKEdge.layerSourceOut, newTopK.input)))

      val replacedGraph =
        Graph[Layer](
          internalEdges
        )

      GraphImplant[Layer](
        replacedGraph,
        inEdges,
        newOutEdges,
      )

    }

  }

  /**
   * An edge that touches findLayer is moved to the port of replaceLayer with the same index. The
   * source side is checked first, so an edge from findLayer to itself is rewired only at its
   * source.
   */
  def replaceEdge(layerEdge: LayerEdge, findLayer: Layer, replaceLayer: Layer): LayerEdge = {

    if (layerEdge.source.t != findLayer && layerEdge.target.t != findLayer)
      return layerEdge

    if (layerEdge.source.t == findLayer) {
      LayerEdge((replaceLayer.outputs(layerEdge.layerSourceOut.index), layerEdge.layerTargetIn))
    } else {
      LayerEdge((layerEdge.layerSourceOut, replaceLayer.inputs(layerEdge.layerTargetIn.index)))
    }

  }

}

/** This is not a replacer but a special node validator */
case class TopKGatherValidator() extends LayerGraphReplacer {

  override val msg: String = "TopKGatherValidator: validates TopKGather layers"

  override val layerOutEqualityMethod: LayerOutEqualityMethod = IDENTICAL

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    private val topKGather = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m.isInstanceOf[TopKGather]
    }

    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(topKGather)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {

      // The matched subgraph holds just the TopKGather, so every edge into it is in found.inEdges.
      val topKGather: TopKGather = convert1[TopKGather](found.subGraph.nodes)

      val inEdges = found.inEdges.collect { case l: LayerEdge =>
        l
      }

      dnnRequire(inEdges.size == 2, s"expected 2 inEdges for TopKGather layer instead got ${inEdges.size}")
      // Input index 1 is the indices input, and it must come from output 1 of a TopK.
      val indicesEdges = inEdges.filter(_.layerTargetIn.index == 1)
      dnnRequire(
        indicesEdges.size == 1,
        s"expected 1 indices input edge for TopKGather layer, but instead got $indicesEdges"
      )
      val indicesEdge = indicesEdges.head
      dnnRequire(
        indicesEdge.source.t.isInstanceOf[TopK],
        s"expected TopKGather input(1) to be from TopK instead got ${indicesEdge.source.t}"
      )
      dnnRequire(
        indicesEdge.layerSourceOut.index == 1,
        s"expected TopKGather input(1) to be from TopK output(1) (indices) instead got ${indicesEdge}"
      )

      // The match is returned as is, so only the checks above have any effect.
      found
    }
  }

}

case class TopKGatherDevNullSquasherReplacer() extends LayerGraphReplacer {

  override val msg: String = "TopKReplacer: squash redundant DevNulls"

  override val layerOutEqualityMethod: LayerOutEqualityMethod = SHAPE_SAME

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    private val topk = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m.isInstanceOf[TopK]
    }

    // The pattern is a TopK followed by a DevNull.
    override val matcher: Graph[Matcher[Layer]] = GraphBuilder(topk, DevNullMatcher(1))

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {

      val (topk: TopK, _) = convert2[TopK, DevNull](found.subGraph.nodes)

      val inEdges = found.inEdges.collect { case l: LayerEdge =>
        l
      }
      val outEdges = found.outEdges.collect { case l: LayerEdge =>
        l
      }

      val isDevNullRedundant = {

        val topKToDNEdge = found.subGraph.edges
          .collect { case l: LayerEdge =>
            l
          }
          .head

        // The DevNull is redundant only when it sits on output 1 and output 1 also has a consumer
        // outside the match. An indices output that feeds just the DevNull keeps it.
        topKToDNEdge.layerSourceOut.index == 1 &&
        outEdges.exists(_.layerSourceOut.index == 1)

      }

      if (!isDevNullRedundant) {
        // return the original subgraph
        return found
      }

      // The replacement is the TopK on its own, with its outer edges unchanged, so the DevNull is
      // dropped.
      val replacedGraph =
        SingletonGraph[Layer](topk)

      GraphImplant[Layer](
        replacedGraph,
        inEdges,
        outEdges,
      )

    }

  }

}
