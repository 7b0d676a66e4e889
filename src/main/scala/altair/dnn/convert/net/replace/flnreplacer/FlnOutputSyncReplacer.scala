package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{Fln, FlnEdge, FlnNet, SingletonFln}
import altair.graph.lib.graph.{Graph, GraphLike, Node}
import uni_extensions.logging.LoggingKt.Logger

/**
  * Steps:
  *   iterate through all Outputs and collect the inTensorDescs
  *
  * @param persistInput whether the Placeholder outputs are also connected to the output sync
  */
case class FlnOutputSyncReplacer(persistInput: Boolean) extends FlnReplacer {

  override def replace(net: FlnNet): FlnNet = {
    Logger.debug("Performing output sync creation")

    // keep only Outputs and centralized all the inTensorDescs
    // get all the Flns with Output layer
    val outputFlns: List[Fln] = getOutputFlns(net.flnGraph)
    // sanity checkers
    if (outputFlns.size == 0) { // no output in the graph
      // A net without outputs is returned unchanged, but persisting inputs is rejected because
      // there would be no output sync to attach the Placeholders to.
      require(!persistInput, "Cannot persist input since the net has no outputs")
      return net // return the existing net
    }
    // make sure we only have Output in outfln
    outputFlns.map({ outFln =>
      // Only the Output layer may sit in its Fln, since the sync is wired from the single edge
      // that feeds each Output Fln.
      require(outFln.isSingleton(), s"Output Fln ${outFln.id} has additional nodes, except Output")
    })

    val layerOutsToOutput: List[LayerOut] = outputFlns.flatMap({ outFln =>
      val inEdges = net.flnGraph.inEdges(Node(outFln))
      require(inEdges.size == 1, s"expecting exactly one edge going into output Fln")
      inEdges.collect({ case fe: FlnEdge => fe.sourceLayerOut })
    })

    val inTensorDescsFromOutput = layerOutsToOutput.map({ lo => lo.tensorDesc }).toIndexedSeq

    // Create Output sync and Output sync Fln; with persistInput = true the Placeholders feed it as well
    val newEdges = persistInput match {
      case true => // get the Placeholder Flns and their inTensorDescs
        val placeholderFlns =
          getPlaceholderFlns(net.flnGraph) //filter Flns whose first layer is a Placeholder
        val inTensorDescsFromPlaceholders = placeholderFlns.map({ pFln: Fln => pFln.output.tensorDesc }).toIndexedSeq
        val outputSync =
          // Output descs come first and Placeholder descs after them. The edge indices below rely
          // on this order.
          Output.createOutputSync(inTensorDescsFromOutput ++ inTensorDescsFromPlaceholders)
        val outputSyncFln = SingletonFln(outputSync, outputSync.id)
        // add edges from all the outputs of the graph
        val outputToOutputSyncEdges =
          // Sync inputs follow the desc order. With 2 outputs and 1 Placeholder, the outputs take
          // inputs 0 and 1, and the Placeholder takes input 2.
          layerOutsToOutput.zipWithIndex.map({ case (o, inIndex) => FlnEdge(o, outputSyncFln.inputs(inIndex)) })
        // add edges from all the placeholders of the graph
        val placeholderToOutputSyncEdges = placeholderFlns
          .zip(layerOutsToOutput.size until outputSync.inputs.size)
          .map({ case (pFln, inIndex) => FlnEdge(pFln.outputs.last, outputSyncFln.inputs(inIndex)) })
        (outputToOutputSyncEdges ++ placeholderToOutputSyncEdges)

      // Without persisted inputs, the sync has exactly one input per Output Fln, in the same
      // order.
      case false =>
        val outputSync: Output = Output.createOutputSync(inTensorDescsFromOutput)
        val outputSyncFln = SingletonFln(outputSync, outputSync.id)
        layerOutsToOutput.zipWithIndex.map({ case (o, inIndex) => FlnEdge(o, outputSyncFln.inputs(inIndex)) })
    }

    val newFlnGraph = Graph(net.flnGraph.edges ++ newEdges)
    FlnNet(net.name, newFlnGraph, net.axisConvention, net.networkId, net.metadata)
  }
  // returns all the Flns that have Placeholder
  private def getPlaceholderFlns(g: GraphLike[Fln]): List[Fln] = {
    g.nodesVals
      .filter({ f: Fln =>
        // A Fln is classified by its first layer only. Later Placeholders in the same Fln are not
        // matched.
        f.nodesByOrder().head match {
          case placeholder: Placeholder => true
          case _                        => false
        }
      })
  }

  // returns all the Flns that have Output
  private def getOutputFlns(g: GraphLike[Fln]): List[Fln] = {
    g.nodesVals
      .filter({ fln: Fln =>
        fln.nodesByOrder().head match {
          case output: Output => true
          case _              => false
        }
      })
  }
}
