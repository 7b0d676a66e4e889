/*
 * A layer-net pass that checks semantics on edges whose target input expects a semantics,
 * comparing it with the semantics on the source layer's output tensor. Mismatches are only logged
 * at debug level and the same net is returned, so this pass never rejects or alters a net.
 */
package altair.dnn.convert.main

import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.convert.net.replace.LayerReplacer
import uni_extensions.common.FeSemantic
import uni_extensions.logging.LoggingKt

case class SemanticsValidator() extends LayerReplacer {

  override def replace(net: LayerNet): LayerNet = {
    val edges = net.layerGraph.edges.collect { case x: LayerEdge => x }
    // Inputs expecting NoSemantics accept any source and are not checked.
    val expectedSemanticsEdges = edges.filter(_.layerTargetIn.expectedSemantics != FeSemantic.NoSemantics)
    // Semantics are read from the source layer's outTensorInfo at the output index this edge
    // leaves from.
    def sourceSemantics(le: LayerEdge) = le.layerSourceOut.layer.outTensorInfo(le.layerSourceOut.index).semantics
    val unmatchingSemanticsEdges =
      expectedSemanticsEdges.filter(le => sourceSemantics(le) != le.layerTargetIn.expectedSemantics)
    if (unmatchingSemanticsEdges.nonEmpty) {
      // Each reported edge's target expects some semantics that its source does not give.
      val errorMessage = unmatchingSemanticsEdges.map(le =>
        s"Semantics expected: (${le.layerTargetIn.expectedSemantics}) by layer: [${le.layerTargetIn.layer.id}] " +
        s"But instead got: (${sourceSemantics(le)}) from layer: [${le.layerSourceOut.layer}]")
        .mkString("\n")
      LoggingKt.Logger.debug("SemanticsValidator: Warning Unmatching or Missing Semantics\n" + errorMessage)
    }
    net
  }

}
