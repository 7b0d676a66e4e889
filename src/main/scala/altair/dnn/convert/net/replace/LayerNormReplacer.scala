/*
 * Rewrites every LayerNorm layer in a LayerNet so that it normalizes a single axis and has gamma
 * and beta inputs shaped to match that axis. Four passes run in order. LayerNormAxesReplacer turns
 * a multi-axis LayerNorm into a chain of transpose, reshape to 2-D, LayerNorm on the last axis,
 * reshape back and inverse transpose. LayerNormConstsReplacer then creates missing gamma/beta
 * constants or adapts existing ones, and ConstAdapterReplacer runs after each of these two passes.
 * Both custom passes match any single LayerNorm and return a GraphImplant of new in-edges,
 * internal edges and out-edges; constants are never edited in place but routed through a new
 * ConstAdapter.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.loader.{DeferredTensorAdapter, PlainTensor, TensorHolder, TensorReshaper}
import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers.FeLayout.SemanticsOps
import altair.dnn.common.model.layers.{Breadcrumbs, Const, ConstAdapter, Layer, LayerIn, LayerNorm, Reshape, Transpose}
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher
import uni_extensions.common.{FeSemantic, Xtype}
import uni_extensions.common.FeSemantic.Semantics
import uni_extensions.logging.LoggingKt.Logger

import scala.jdk.CollectionConverters._

case class LayerNormReplacer() extends LayerReplacer {
  override def replace(net: LayerNet): LayerNet = {
    Logger.debug("LayerNorm replacement")

    // The order matters: the consts pass reads ln.axis, so it runs after the axes pass has rebuilt
    // each LayerNorm with one axis.
    val replacers = List(LayerNormAxesReplacer(),
                         ConstAdapterReplacer(),
                         LayerNormConstsReplacer(),
                         ConstAdapterReplacer()
    )

    // Each replacer receives the net returned by the one before it, and refresh is called once on
    // the final result.
    val res: LayerNet = replacers.foldLeft(net)((current, replacer) => replacer.replace(current))
    res.refresh()
  }
}

/**
 * Makes sure a LayerNorm's gamma and beta inputs exist and have the broadcastable shape built
 * around its single axis.
 */
case class LayerNormConstsReplacer() extends LayerGraphReplacer {
  override val msg: String = "LayerNormConstsReplacer: creates gamma and beta consts if needed"

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer]() {
    private val layerNorm = new Matcher[Layer]() {
      override def matches[B <: Layer](m: B): Boolean = m.isInstanceOf[LayerNorm]
    }

    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(layerNorm)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val ln: LayerNorm = convert[LayerNorm](found.subGraph.topoSort)
      val inEdges = found.inEdges.collect { case e: LayerEdge => e }

      val shape     = ln.input.shape
      val shapeSize = ln.input.shape.size
      val axisLength = shape(ln.axis)
      // Every dimension is 1 except the normalized one, so for input shape (2,3,4) and axis 1 the
      // const shape is (1,3,1).
      val constShape = ShapeScala(IndexedSeq.fill(ln.axis)(1) ++ IndexedSeq(axisLength) ++ IndexedSeq.fill(
          shapeSize - ln.axis - 1
      )(1))

      // Returns a pair of in-edges coming from outside the implant and internal edges inside it.
      // The flag is ln.scale or ln.center; when it is false, the parameter is filled with
      // fillValue (1.0 for gamma, 0.0 for beta).
      def getConstOrReshapeEdges(inputIndex: Int, flag: Boolean, fillValue: Double): (List[LayerEdge], List[LayerEdge]) = {
        val matchingInEdges = inEdges.filter(_.layerTargetIn.index == inputIndex)
        val hasConst      = matchingInEdges.nonEmpty
        if (!flag) {

          val data = IndexedSeq.fill(ln.input.shape(ln.axis))(fillValue.toFloat)
          // Per-axis signed 8-bit qtype along ln.axis, with one entry per element of the
          // normalized axis.
          val qtype = QtypeScala.signedPerAxis(IndexedSeq.fill(axisLength)(2f), ln.axis, 8)
          val t = Tensor(data, constShape, qtype)
          val tensorHolder = PlainTensor(t)
          if (hasConst) {
            // An existing const stays as the adapter's source, but the adapter carries the filled
            // tensor instead of its values.
            getAdaptConstEdges(matchingInEdges.head, tensorHolder, constShape, qtype)
          } else {
            // With no incoming edge, a fresh Const is created; its only edge is internal because
            // it has no source outside the implant.
            val c = Const(
                s"${ln.id}_${ln.inputNames(inputIndex).head}",
                tensorHolder,
                constShape,
                qtype,
                IndexedSeq(TensorOutInfo(qtype, FeSemantic.NoSemantics)),
                None
            )
            val constToLnEdge = LayerEdge(c.out, ln.inputs(inputIndex))
            (List(), List(constToLnEdge))
          }
        } else {
          // When scale or center is set, the const is mandatory and the conversion fails without
          // it.
          dnnRequire(hasConst, s"LayerNorm expected to get a ${ln.inputNames(inputIndex)} const layer but did not")
          val c     = matchingInEdges.head.source.t.asInstanceOf[Const]
          val shape = c.output.shape
          // A const that already has the target shape keeps its original edge as an in-edge, with
          // nothing new added.
          if (shape == constShape) {
            (List(matchingInEdges.head), List())
          } else {
            // Squeezing removes the size-1 dimensions, so (1,1,3) becomes (3) and is accepted when
            // axisLength is 3, while (1) or (1,1) becomes (1) and is broadcast.
            val squeezed = shape.squeeze
            val ok = (squeezed == ShapeScala(1)) || (squeezed == ShapeScala(
                    axisLength
            ))
            dnnRequire(
                    ok,
                    s"LayerNorm ${ln.inputNames(inputIndex)} shape has to be 1 or same as axis length," +
                s" got: $shape"
            )
            val qtype = QtypeScala.signedPerAxis(IndexedSeq.fill(axisLength)(2f), ln.axis, 8)
            val holder = if (squeezed == ShapeScala(1)) {
              // A scalar is broadcast by repeating its first element axisLength times, computed
              // when the payload is resolved.
              DeferredTensorAdapter(
                      c.payload,
                      t => Tensor(IndexedSeq.fill(axisLength)(t.data.head), constShape, qtype)
              )
            } else {
              TensorReshaper(c.payload, constShape)
            }
            // The const's own ml value is kept but re-keyed to ln.axis.
            val newConstQType = c.qtype.withMl(ln.axis, c.qtype.ml)
            getAdaptConstEdges(matchingInEdges.head, holder, constShape, newConstQType)
          }
        }
      }

      val (inEdgesG, internalEdgesG) = getConstOrReshapeEdges(LayerNorm.gammaIndex, ln.scale, 1.0)
      val (inEdgesB, internalEdgesB) = getConstOrReshapeEdges(LayerNorm.betaIndex, ln.center, 0.0)

      // Input index 0 is the data tensor, and its edge is passed through unchanged.
      val inputInEdge = inEdges.filter(_.layerTargetIn.index == 0)

      val newInEdges    = inputInEdge ++ inEdgesB ++ inEdgesG
      val internalEdges = internalEdgesB ++ internalEdgesG

      // Every internal edge targets an input of ln, so Graph(internalEdges) contains ln; the
      // singleton covers the case where both consts were already correctly shaped.
      val replacedGraph = if (internalEdges.nonEmpty) Graph(internalEdges) else SingletonGraph(ln)
      GraphImplant(replacedGraph, newInEdges, found.outEdges)
    }
  }

  /**
   * Wraps the const behind inEdge in a ConstAdapter whose name gets a counter from
   * ConstAdapter.inc_i(). The const-to-adapter edge is returned as an in-edge because the const
   * lies outside the matched subgraph, and the adapter-to-LayerNorm edge is returned as internal.
   */
  private def getAdaptConstEdges(inEdge: LayerEdge, tensorHolder: TensorHolder, constShape: ShapeScala, qtype: Xtype): (List[LayerEdge], List[LayerEdge]) = {
    val layer = inEdge.source.t
    val outTensorInfo    = IndexedSeq(TensorOutInfo(qtype, FeSemantic.NoSemantics))
    val constAdapter = ConstAdapter(s"${layer.id}_ca${ConstAdapter.inc_i()}",
                                           tensorHolder,
                                           constShape,
                                           qtype,
                                           IndexedSeq(layer.output.tensorDesc),
                                           outTensorInfo
    )
    val constToConstAdapter = LayerEdge(layer.output, constAdapter.input)
    val constAdapterToLn    = LayerEdge(constAdapter.output, inEdge.layerTargetIn)
    (List(constToConstAdapter), List(constAdapterToLn))
  }
}

/**
 * Replaces a LayerNorm over several axes with one that normalizes the last axis of a 2-D view of
 * the input, then restores the original layout.
 */
case class LayerNormAxesReplacer() extends LayerGraphReplacer {
  override val msg: String = "LayerNormConstsReplacer: turns layerNorm with axes to layerNorm with 1 axis"

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer]() {
    private val layerNorm = new Matcher[Layer]() {
      override def matches[B <: Layer](m: B): Boolean = m.isInstanceOf[LayerNorm]
    }

    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(layerNorm)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val ln: LayerNorm = convert[LayerNorm](found.subGraph.topoSort)
      val inEdges = found.inEdges.collect { case e: LayerEdge => e }

      // Fails unless dims are in ascending order, because the permutation below appends them in
      // the given order.
      assert(ln.dims.sorted == ln.dims, s"axes order expected to be monotonic rising, instead got ${ln.dims}")
      // For input (2,3,4,5) with dims (1,3), axesShape is (3,5) and remainShape is (2,4).
      val axesShape = ln.dims.map(ln.inputShape(_))
      val remainShape =
        ln.inputShape.zipWithIndex.filterNot { case (dimSize, dim) => ln.dims.contains(dim) }.map(_._1)

      val gammaEdge  = inEdges.find(x => x.layerTargetIn == ln.gamma)
      val hasGamma   = gammaEdge.nonEmpty
      // Only gamma with a rank above 1 is flattened, to a 1-D tensor of the axes' product (15 in
      // the example above).
      val shouldFixGamma = hasGamma && (gammaEdge.get.layerSourceOut.shape.size > 1)
      val betaEdge   = inEdges.find(x => x.layerTargetIn == ln.beta)
      val hasBeta    = betaEdge.nonEmpty
      val shouldFixBeta = hasBeta && (betaEdge.get.layerSourceOut.shape.size > 1)

      // For rank 4 and dims (1,3) this gives (0,2,1,3).
      def getTrDimList(dims: List[Int], inShape: ShapeScala): List[Int] = {
        // moves the normalized dimensions to the end, the other ones keep their order
        (inShape.indices.filterNot(dims.contains(_)) ++ dims).toList
      }
      
      // Builds the inverse permutation: (1,2,0) pairs with its indices as (1,0),(2,1),(0,2), which
      // sort by value into indices (2,0,1), and applying that after (1,2,0) restores the original
      // order.
      def getTrBackList(trList: List[Int]): List[Int] = {
        trList.zipWithIndex.sortBy(_._1).map(_._2)
      }

      val transposeList = getTrDimList(ln.dims, ln.inputShape)

      val currentSemantics = FeSemantic.NoSemantics
      val semantics = if (!currentSemantics.isEmpty) new Semantics(transposeList.map(currentSemantics(_)).asJava)
      else currentSemantics
      val toi = TensorOutInfo(ln.input.qtype, semantics)

      val inTranspose = Transpose(s"${ln.id}_lnti", transposeList, ln.inTensorDescs.take(1), IndexedSeq(toi))

      val axesProduct     = axesShape.product
      val remainProduct   = remainShape.product
      // Flattens the transposed tensor to (remainProduct, axesProduct), so (2,4,3,5) becomes
      // (8,15).
      val inReshape = Reshape(s"${ln.id}_lnrein",
                              ShapeScala(IndexedSeq(remainProduct) ++ IndexedSeq(axesProduct)),
                              IndexedSeq(TensorDesc(inTranspose.outShape, inTranspose.output.qtype)),
                              IndexedSeq(TensorOutInfo(ln.input.qtype, Semantics.of(FeSemantic.AMBIGUOUS, FeSemantic.AMBIGUOUS))))

      // Picks a descriptor for beta or gamma. With no edge, the LayerNorm's existing descriptor is
      // kept; with an unflattened edge, the source's shape is used; otherwise the flattened shape
      // is used.
      def getBetaGammaTd(hasBtOrGamma: Boolean, inEdge: Option[LayerEdge], shouldFixBtOrGamma: Boolean, index: Int): TensorDesc = {
        if (!hasBtOrGamma) {
          ln.inTensorDescs(index)
        } else if (!shouldFixBtOrGamma) {
          TensorDesc(inEdge.get.layerSourceOut.shape, inEdge.get.layerSourceOut.qtype)
        } else {
          TensorDesc(ShapeScala(axesShape.product), inEdge.get.layerSourceOut.qtype)
        }
      }

      val betaTd =  getBetaGammaTd(hasBeta, betaEdge, shouldFixBeta, ln.beta.index)
      val gammaTd = getBetaGammaTd(hasGamma, gammaEdge, shouldFixGamma, ln.gamma.index)

      // Axis -1 is the last dimension of the 2-D input; the descriptors are ordered as input,
      // beta, gamma.
      val newLn = ln.cloneWithAxes(List(-1),
                                   IndexedSeq(TensorDesc(inReshape.newShape, ln.input.qtype), betaTd, gammaTd),
                                   IndexedSeq(TensorOutInfo(ln.out.qtype, FeSemantic.NoSemantics)),
                                   s"${ln.id}_lnr",
                                   Some(Breadcrumbs(s"${ln.id}_lnr_nc", false, false))
      )

      // Reshapes the (8,15) result back to the transposed shape (2,4,3,5).
      val outReshape = Reshape(s"${ln.id}_lnreout",
                               inTranspose.outShape,
                               IndexedSeq(TensorDesc(newLn.outShape, newLn.output.qtype)),
                               IndexedSeq(TensorOutInfo(newLn.output.qtype, FeSemantic.NoSemantics))
      )
      // Applies the inverse permutation to restore the input layout and carries the original
      // LayerNorm's breadcrumbs.
      val outTranspose = Transpose(s"${ln.id}_lnto",
                                   getTrBackList(transposeList),
                                   IndexedSeq(TensorDesc(outReshape.outShape, outReshape.output.qtype)),
                                   IndexedSeq(TensorOutInfo(ln.output.qtype, FeSemantic.NoSemantics)),
                                   Some(ln.breadcrumbs)
      )

      // A const that needs flattening goes through a ConstAdapter with a TensorReshaper; any other
      // existing edge is rewired straight to the new LayerNorm input, and an absent input yields
      // no edges.
      def getBetaOrGammaEdges(shouldFixBtOrGamma: Boolean, inEdge: Option[LayerEdge], lnIn: LayerIn):  (List[LayerEdge], List[LayerEdge]) = {
        if (shouldFixBtOrGamma) {
          val c = inEdge.get.source.t.asInstanceOf[Const]
          val tensorReshape = TensorReshaper(c.payload, ShapeScala(axesShape.product))
          getAdaptConstEdges(LayerEdge(inEdge.get.layerSourceOut, lnIn), tensorReshape, ShapeScala(axesShape.product), inEdge.get.layerSourceOut.qtype)
        } else if (inEdge.nonEmpty) {
          val edge = LayerEdge(inEdge.get.layerSourceOut, lnIn)
          (List(edge), List())
        } else {
          (List(), List())
        }
      }

      val (inEdgesG, internalEdgesG) = getBetaOrGammaEdges(shouldFixGamma, gammaEdge, newLn.gamma)
      val (inEdgesB, internalEdgesB) = getBetaOrGammaEdges(shouldFixBeta, betaEdge, newLn.beta)

      val inputInEdge = inEdges.filter(_.layerTargetIn.index == 0)

      // Takes the first data-input edge, so a LayerNorm with no input at index 0 would fail here.
      val inToTr = List(LayerEdge(inputInEdge.head.layerSourceOut, inTranspose.input))
      val newInEdges     = inToTr ++ inEdgesB ++ inEdgesG
      val trToRe         = LayerEdge(inTranspose.output, inReshape.input)
      val reToLn         = LayerEdge(inReshape.output, newLn.input)
      val lnToRe         = LayerEdge(newLn.output, outReshape.input)
      val reToTr         = LayerEdge(outReshape.output, outTranspose.input)
      val internalEdges  = List(trToRe, reToLn, lnToRe, reToTr) ++ internalEdgesB ++ internalEdgesG

      // Each original consumer is rewired to read from the output transpose.
      val trToOut = found.outEdges.collect { case e: LayerEdge => e }.map(e => LayerEdge(outTranspose.output, e.layerTargetIn))

      val replacedGraph = Graph(internalEdges)
      GraphImplant(replacedGraph, newInEdges, trToOut)
    }
  }

  /**
   * Same adapter insertion as in LayerNormConstsReplacer: the const-to-adapter edge is returned as
   * an in-edge and the adapter-to-target edge as internal.
   */
  private def getAdaptConstEdges(inEdge: LayerEdge, tensorHolder: TensorHolder, constShape: ShapeScala, qtype: Xtype): (List[LayerEdge], List[LayerEdge]) = {
    val layer = inEdge.source.t
    val outTensorInfo = IndexedSeq(TensorOutInfo(qtype, FeSemantic.NoSemantics))
    val constAdapter = ConstAdapter(s"${layer.id}_ca${ConstAdapter.inc_i()}",
                                    tensorHolder,
                                    constShape,
                                    qtype,
                                    IndexedSeq(layer.output.tensorDesc),
                                    outTensorInfo
    )
    val constToConstAdapter = LayerEdge(layer.output, constAdapter.input)
    val constAdapterToLn = LayerEdge(constAdapter.output, inEdge.layerTargetIn)
    (List(constToConstAdapter), List(constAdapterToLn))
  }
}
