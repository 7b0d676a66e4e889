package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.errors.{ConversionErrorMessage, DnnMessageException}
import altair.dnn.common.model.layers.{Cast, Const, DevNull, Identity, Layer}
import altair.dnn.common.model.net._
import altair.dnn.common.model.net.dspInfo.DspQInfo
import altair.dnn.common.tensor.{TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.Node
import dsp.QTypeAdvisorAction
import uni.model.model.accuracy.{LutPerAxis, LutPerTensor, QtypePerAxis, QtypePerElement, QtypePerTensor}
import uni_extensions.common.Xtype

import java.util
import scala.jdk.CollectionConverters.CollectionHasAsScala
import scala.annotation.tailrec
import scala.collection.mutable

/**
 * handledFlns and errorsList are never cleared, so their contents carry over to any later replace
 * call on the same instance.
 */
case class FlnQTypeReplacer() extends FlnReplacer {
  // store handled nodes for correct recursive behavior
  private val handledFlns = mutable.HashSet[String]()

  // store layer ids and error messages for error reporting - in order to give the user a full error reporting at once
  private val errorsList = mutable.ListBuffer[(String, List[String])]()

  /**
   * Method to replace net's qtypes by DSP Qtype Advisor's Qtypes
   * @param net given net to replace qtypes
   * @return replaced net
   */
  override def replace(net: FlnNet): FlnNet = {
    val refreshed = net.refresh()
    val res = replaceQTypes(refreshed)
    // check if any error messages were collected during the replacement
    validateSupportedQTypes()
    res
  }

  // Methods to replace net's qtypes By Qtype Advisor's Qtypes
  private def replaceQTypes(net: FlnNet): FlnNet = {
    // attain all single flns with DevNull layer and mark them as handled
    val correctFlns = net.flnGraph.nodesVals().filter(_.isSingleton).filter(fln => fln.layerGraph.nodesVals().head.isInstanceOf[DevNull])
    // DevNull singletons are marked as handled up front, so neither the const pass nor the
    // recursive pass looks up advisor info for them.
    handledFlns.addAll(correctFlns.map(_.id))
    // pre replace qtype for all the consts (cast if possible else add to errors list)
    val netWithFixedConsts = qTypeConstFixReplacer(net)
    // recursively replace qtypes fln by fln until no more changes are to be made
    recursiveReplace(netWithFixedConsts)._1
  }

  // recursive qtype replacer until no more changes are to be made
  @tailrec
  private def recursiveReplace(net: FlnNet): (FlnNet, Boolean) = {
    // Each round fixes at most one fln and adds its new id and any inserted casts or identities to
    // handledFlns. A round that finds nothing to fix marks every remaining fln as handled and ends
    // the recursion.
    val (replaced, found) = qTypeFixReplacer(net)
    if (!found) // no more changes are needed
      (net, false)
    else
      recursiveReplace(replaced)
  }

  // method to check if qtype advisor's qtype does not match the given qtype
  private def qInfoMismatch(qtype: Xtype, dspQType: Xtype): Boolean = {
    // check quantization and yield a change if either: 1. quant type, sign, nbits, mls are not equal 2. given mls list are not equal
    if (qtype.isFloat) {
      // unquantized type
      if (!dspQType.isFloat) {
        // A float and quantized disagreement throws at once and is not added to errorsList.
        throw new RuntimeException(s"dsp advisor returned ${dspQType} for unquantized layer")
      }
      else { // no difference from the original, no change needed
        false
      }
    }
    else { // quantized type
      if (dspQType.isFloat) {
        throw new RuntimeException(s"dsp advisor returned unquantized info for layer quantized with ${qtype}")
      }
      else { // compare the quantization parameters
        // Only these three advisor uniDtypes are matched; any other one ends in a MatchError.
        dspQType.uniDtype match {
          case _: QtypePerTensor => {
            // A LutPerTensor input with the same sign, nbits and ml counts as matching, so no
            // change is made for it.
            qtype.uniDtype match { // a given lut per tensor type is compared like a per tensor qtype
              case _: QtypePerTensor | _: LutPerTensor => {
                if (qtype.sign != dspQType.sign ||
                  qtype.nbits != dspQType.nbits ||
                  !compareMlList(qtype.ml, dspQType.ml))
                  true
                else
                  false
              }
              case _ => true // quantization type has changed, fix needed
            }
          }
          case _: QtypePerAxis => {
            qtype.uniDtype match {
              case _: QtypePerAxis | _: LutPerAxis => {
                if (qtype.sign != dspQType.sign ||
                  qtype.nbits != dspQType.nbits ||
                  !compareMlList(qtype.ml, dspQType.ml) ||
                  qtype.mlAxis != dspQType.mlAxis)
                  true
                else
                  false
              }
              case _ => true
            }
          }
          case _: QtypePerElement => {
            qtype.uniDtype match {
              // Per-element types have no Lut counterpart here, so any other given type counts as
              // changed.
              case _: QtypePerElement => {
                if (qtype.sign != dspQType.sign ||
                  qtype.nbits != dspQType.nbits ||
                  !compareMlList(qtype.ml, dspQType.ml))
                  true
                else
                  false
              }
              case _ => true
            }
          }
        }
      }
    }
  }

  // method to compare mls (float list)
  private def compareMlList(mls: util.List[java.lang.Float], dspMls: util.List[java.lang.Float]): Boolean =
    // A length difference is a mismatch, for example [0.5] against [0.5, 0.25]. Otherwise values
    // must be equal element by element, with no tolerance.
    if (mls.size() != dspMls.size()) {
      false
    } else {
      mls.asScala.zip(dspMls.asScala).forall { case (a, b) => a == b }
    }

  // method to return whether any change is needed for the given fln
  private def flnFixNeeded(fln: Fln, dspFlnQInfos: DspQInfo): Boolean = {
    // Any defined input action forces a fix, even when every qtype matches.
    val inputActionNeeded = dspFlnQInfos.inputQInfos.map(_._2).exists(_.isDefined)
    // zip stops at the shorter list, so extra qtypes on either side are not compared.
    val inQTypePairs = fln.inQtypes.zip(dspFlnQInfos.inputQInfos.map(_._1))
    val inQInfoFixNeeded = inQTypePairs.exists {
      case (qtype, dspQType) => qInfoMismatch(qtype, dspQType)
    }
    val outQTypePairs = fln.outQtypes.zip(dspFlnQInfos.outputQInfos)
    val outQInfoFixNeeded = outQTypePairs.exists {
      case (qtype, dspQType) => qInfoMismatch(qtype, dspQType)
    }
    inputActionNeeded || inQInfoFixNeeded || outQInfoFixNeeded
  }

  // method to replace all consts' qtypes where possible and update error list otherwise
  private def qTypeConstFixReplacer(net: FlnNet): FlnNet = {
    // A fln counts as a const only when the first layer in its layer graph is a Const.
    val allConsts = net.flnGraph.nodesVals().filter(fln => fln.layerGraph.nodesVals().head.isInstanceOf[Const])
    var refreshNeeded = false
    var tempNet = net
    // Unlike the recursive pass, every const needing a fix is rewritten in this one loop. The
    // graph is refreshed only once, after the loop.
    allConsts.foreach(fln => {
      if (!handledFlns.contains(fln.id)) { // layer hasn't been fixed and does not contain devNull
        val dspFlnQInfos = tempNet.dspFlnQInfos(fln.id)
        // check for not supported or not valid errors
        if (dspFlnQInfos.errorMsgs.isDefined)
          // Errors are recorded even when a fix is also applied to the same fln.
          errorsList.append((fln.id, dspFlnQInfos.errorMsgs.get))
        if (flnFixNeeded(fln, dspFlnQInfos)) { // Qtype fix is needed
          // transform net according to changes
          tempNet = fixConstFlnQType(tempNet, fln, dspFlnQInfos)
          refreshNeeded = true
        } else { // no fix is needed, just mark the node as handled
          handledFlns.add(fln.id)
        }

      }
    }
    ) // end foreach

    // if change to the net was made, refresh graph to ensure connectivity
    if (refreshNeeded) {
      tempNet.refresh()
    } else { // no changes to the graph were made
      tempNet
    }
  }

  // method that fixes the first encountered fln that needs a qtype change, returns true if a fln was fixed - and thus, net was changed
  private def qTypeFixReplacer(net: FlnNet): (FlnNet, Boolean) = {
    net.flnGraph.topoSort().map(_.t).foreach(fln => {
      if (!handledFlns.contains(fln.id)) { // fln hasn't been handled yet
        val origDspFlnQInfos = net.dspFlnQInfos(fln.id)
        // check for not supported Qtype error messages
        if (origDspFlnQInfos.errorMsgs.isDefined)
          errorsList.append((fln.id, origDspFlnQInfos.errorMsgs.get))

        //split into layers output edges
        val oe = net.flnGraph.outEdges(Node(fln)).collect { case fe: FlnEdge => fe }.map(_.sourceLayerOut)
        // The advisor's outputQInfos are matched by position against one tag per outgoing edge of
        // each layer, in nodesByOrder, plus one extra tag for a layer with scratch. For example,
        // layer A with two out-edges and scratch, then B with one, gives [real, real, devnull,
        // real], so advisor outputs [q0,q1,q2,q3] keep [q0,q1,q3].
        val los = oe.groupBy(lo => lo.actual.layer)
        val outputTags: List[Some[String]] = fln.nodesByOrder().flatMap(l => {
          val actualOuts = if (los.contains(l)) {
            los(l).map(_ => Some("real"))
          } else {
            List.empty
          }
          val dn = if (l.hasScratch) List(Some("devnull")) else List.empty
          actualOuts ++ dn
        })

        // create a new DspFlnQInfos without any devnull info entries
        val noDnDspInfoOuts: List[Xtype] = origDspFlnQInfos.outputQInfos.zip(outputTags).filter(_._2.get != "devnull").map(_._1)

        val dspFlnQInfos = DspQInfo(origDspFlnQInfos.inputQInfos, noDnDspInfoOuts, origDspFlnQInfos.errorMsgs)

        if (flnFixNeeded(fln, dspFlnQInfos)) { // Qtype fix is needed
          // transform net according to changes and return
          val replacedNet = fixFlnQType(net, fln, dspFlnQInfos)
          // Only one fln is fixed per call. The rest of this loop would walk the old graph, so the
          // method returns at once and recursiveReplace starts again on the rebuilt net.
          return (replacedNet, true)
        } else { // no fix is needed, just mark the node as handled
          handledFlns.add(fln.id)
        }

      }
    } // end foreach
    )
    (net, false)
  }

  // method to fix a const fln's qtype
  private def fixConstFlnQType(net: FlnNet, fln: Fln, dspFlnQInfos: DspQInfo): FlnNet = {
    val oldConst: Const = fln.layerGraph.nodesVals().head.asInstanceOf[Const]
    // A const fln holds one layer, and only the first advisor output qtype is applied to it.
    val newConst = oldConst.withQtype(dspFlnQInfos.outputQInfos.head)
    val newFln = new SingletonFln(newConst, newConst.id)
    handledFlns.add(newFln.id)
    // map the fln's old edges to new fln
    def mapEdge(edge: FlnEdge): List[FlnEdge] = {
      // map edges from outputs
      if (edge.sourceLayerOut.layer == fln)
        // Only the const's outgoing edges are remapped; all other edges are kept unchanged.
        List(FlnEdge(newFln.outputs(edge.sourceLayerOut.index), edge.targetLayerIn))
      // other edges - leave as is
      else
        List(edge)
    }

    val newEdges = net.flnGraph.edges().collect { case fe: FlnEdge => fe }.collect { case edge => mapEdge(edge) }

    val replacedGraph = altair.graph.lib.graph.Graph(newEdges.flatten)
    FlnNet(net.name, replacedGraph, net.axisConvention, net.networkId, net.metadata)
  }

  // method to fix the given fln's qtype
  private def fixFlnQType(net: FlnNet, fln: Fln, dspFlnQInfos: DspQInfo): FlnNet = {
    // in fixing qtype edges (casting when qtype mismatch occurs as well) we need to create a mapping from the old layer inputs and outputs to the new layer inputs and outputs

    // first create the correctly quantized new layers
    // zip old and new inputs with validation whether qtype advisor's input qtype info differs from the original qtype
    val mismatchFlnInputs = fln.inputs.zip(dspFlnQInfos.inputQInfos.map(_._1)).collect {
      case (flnIn, dspQType) if qInfoMismatch(flnIn.qtype(), dspQType) => (flnIn, dspQType)
    }
    val mismatchFlnOutputs = fln.outputs.zip(dspFlnQInfos.outputQInfos).collect {
      case (flnOut, dspQType) if qInfoMismatch(flnOut.qtype(), dspQType) => (flnOut, dspQType)
    }
    val outputCastsMap: mutable.Map[Int, Fln] = mutable.Map.empty

    val old2NewLayers: Map[Layer, Layer] = fln.layerGraph.nodesVals().map(l => {
      val newInTensorDescs: IndexedSeq[TensorDesc] = l.inputs.map(in => {
        // A layer input or output is matched to a mismatched fln port through its actual endpoint,
        // and only those get the advisor's qtype.
        mismatchFlnInputs.find(flnInTuple => flnInTuple._1.actual == in) match {
          case Some(inTuple) => in.tensorDesc.withQtype(inTuple._2)
          case None => in.tensorDesc
        }
      })
      val newOutTensorDescs: IndexedSeq[TensorDesc] = l.outputs.map(out => {
        mismatchFlnOutputs.find(flnOutTuple => flnOutTuple._1.actual == out) match {
          case Some(outTuple) => out.tensorDesc.withQtype(outTuple._2)
          case None => out.tensorDesc
        }
      })
      (l -> l.clone(newInTensorDescs, l.outTensorInfo.zip(newOutTensorDescs).map(tuple => {
        val (oldTi, newTD) = tuple
        // The new output info takes its qtype from the updated descriptor and keeps the old
        // semantics.
        TensorOutInfo(newTD.qtype, oldTi.semantics)
      })))
    }).toMap

    val newLayerGraph = LayerNet.replaceLayersByMap(fln.edges, old2NewLayers)
    // A one-layer result becomes a SingletonFln keyed by the layer's id. Otherwise the original
    // fln id and node order are kept.
    val newFln: Fln = if (newLayerGraph.nodes.size == 1) new SingletonFln(newLayerGraph.nodes.head.t, newLayerGraph.nodes.head.t.id) else {
      Fln(newLayerGraph, fln.orderedNodes, fln.id)
    }
    handledFlns.add(newFln.id)

    // zip old and new inputs with validation whether qtype advisor added an ifm reformat (in this case, we would like to add an identity layer)
    val actionNeededFlnInputs = fln.inputs.zip(dspFlnQInfos.inputQInfos.map(_._2)).collect {
      case (flnIn, actionNeedOpt) if actionNeedOpt.isDefined => flnIn
    }

    // map the fln's old edges to new fln
    def mapEdge(edge: FlnEdge): List[FlnEdge] = {
      // target fln is the affected fln and FlnQInfoAction is prescribed by dsp qtype advisor
      // -> we need to add an identity layer but the input is not otherwise mismatched
      if (edge.targetLayerIn.layer == fln && actionNeededFlnInputs.exists(_.index == edge.targetLayerIn.index) && !mismatchFlnInputs.exists(_._1.index == edge.targetLayerIn.index)) {
        val action = dspFlnQInfos.inputQInfos(edge.targetLayerIn.index)._2.get
        // AddIdentity is the only action handled here; any other action fails this require.
        require(action == QTypeAdvisorAction.AddIdentity, s"Unsupported QType advisor action ${action} encountered for fln=${fln.id}")
        val newFlnInput = newFln.inputs(edge.targetLayerIn.index)
        val inTds = IndexedSeq(edge.sourceLayerOut.tensorDesc)
        val outTds = IndexedSeq(TensorOutInfo(newFlnInput.tensorDesc.qtype))
        val identity = Identity(s"Identity_to_${fln.id}_${edge.targetLayerIn.index}", inTds, outTds)
        val identityFln = new SingletonFln(identity, identity.id)
        handledFlns.add(identity.id)
        val sourceToIdentityEdge = FlnEdge(edge.sourceLayerOut, identityFln.input)
        val identityToTargetEdge = FlnEdge(identityFln.output, newFlnInput)
        List(sourceToIdentityEdge, identityToTargetEdge)
      }
      // target fln is the affected fln and input qtype mismatched
      // -> we need to add a cast from the original qtype to qtype advisor's recommended qtype
      else if (edge.targetLayerIn.layer == fln && mismatchFlnInputs.exists(_._1.index == edge.targetLayerIn.index)) {
        val newFlnInput = newFln.inputs(edge.targetLayerIn.index)
        val inTds = IndexedSeq(edge.sourceLayerOut.tensorDesc)
        val outTds = IndexedSeq(TensorOutInfo(newFlnInput.tensorDesc.qtype))
        val cast = Cast(s"Cast_to_${fln.id}_${edge.targetLayerIn.index}", inTds, outTds)
        val castFln = new SingletonFln(cast, cast.id)
        // Inserted casts and identities are marked as handled so later rounds skip them.
        handledFlns.add(castFln.id)
        val sourceToCastEdge = FlnEdge(edge.sourceLayerOut, castFln.input)
        val castToTargetEdge = FlnEdge(castFln.output, newFlnInput)
        List(sourceToCastEdge, castToTargetEdge)
      }
      // target fln is the affected fln and the input needs no change
      // -> connect the source to the new fln's input
      else if (edge.targetLayerIn.layer == fln) {
        List(FlnEdge(edge.sourceLayerOut, newFln.inputs(edge.targetLayerIn.index)))
      }
      // source fln is the affected fln and output qtype mismatched
      // -> add a single cast per output from qtype advisor's qtype back to the consumer's qtype
      else if (edge.sourceLayerOut.layer == fln && mismatchFlnOutputs.exists(_._1.index == edge.sourceLayerOut.index)) {
        val newFlnOutput = newFln.outputs(edge.sourceLayerOut.index)
        // There is one cast per mismatched output index, shared by all its consumers. Its output
        // qtype comes from the first consumer edge visited, and later consumers of that output
        // reuse the same cast.
        if (!outputCastsMap.contains(edge.sourceLayerOut.index)) {
          val inTds = IndexedSeq(newFlnOutput.tensorDesc)
          val outTds = IndexedSeq(TensorOutInfo(edge.targetLayerIn.tensorDesc.qtype))
          val cast = Cast(s"Cast_from_${fln.id}_${edge.sourceLayerOut.index}", inTds, outTds)
          val castFln = new SingletonFln(cast, cast.id)
          outputCastsMap.addOne((edge.sourceLayerOut.index -> castFln))
          handledFlns.add(castFln.id)
          val sourceToCastEdge = FlnEdge(newFlnOutput, castFln.input)
          val castToTargetEdge = FlnEdge(castFln.output, edge.targetLayerIn)
          List(sourceToCastEdge, castToTargetEdge)
        } else {
          val castFln = outputCastsMap(edge.sourceLayerOut.index)
          val castToTargetEdge = FlnEdge(castFln.output, edge.targetLayerIn)
          List(castToTargetEdge)
        }
      }
      // source fln is the affected fln -> map the old output to the new output
      else if (edge.sourceLayerOut.layer == fln) {
        List(FlnEdge(newFln.outputs(edge.sourceLayerOut.index), edge.targetLayerIn))
      }
      else {
        List(edge)
      }
    }

    val newEdges = net.flnGraph.edges().collect { case fe: FlnEdge => fe }.collect { case edge => mapEdge(edge) }

    val replacedGraph = altair.graph.lib.graph.Graph(newEdges.flatten)
    FlnNet(net.name, replacedGraph, net.axisConvention, net.networkId, net.metadata)
  }

  // check if any errors where encountered 
  private def validateSupportedQTypes(): Unit =
    if (errorsList.nonEmpty) {
      val allErrors = errorsList.flatMap(_._2).mkString("\n")
      // Only the messages are joined, one per line; the fln ids stored with them are not printed.
      throw new DnnMessageException(new ConversionErrorMessage(s"ConvFE quantization validation fails with following error(s):\n$allErrors"))
    }

}
