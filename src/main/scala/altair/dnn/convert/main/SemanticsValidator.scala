package altair.dnn.convert.main

import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.convert.net.replace.LayerReplacer
import uni_extensions.common.FeSemantic
import uni_extensions.logging.LoggingKt

case class SemanticsValidator() extends LayerReplacer {

  /**
   * Only logs at debug level and returns net unchanged, so a mismatch never stops conversion.
   */
  override def replace(net: LayerNet): LayerNet = {
    val edges = net.layerGraph.edges.collect { case x: LayerEdge => x }
    val expectedSemanticsEdges = edges.filter(_.layerTargetIn.expectedSemantics != FeSemantic.NoSemantics)
    val unmatchingSemanticsEdges =
      expectedSemanticsEdges.filter(_.layerTargetIn.expectedSemantics != FeSemantic.NoSemantics)
    if (unmatchingSemanticsEdges.nonEmpty) {
      // Each reported edge's target expects some semantics. The message always states NoSemantics
      // as what was received.
      val errorMessage = unmatchingSemanticsEdges.map(le =>
        s"Semantics expected: (${le.layerTargetIn.expectedSemantics}) by layer: [${le.layerTargetIn.layer.id}] " +
        s"But instead got: (${FeSemantic.NoSemantics}) from layer: [${le.layerSourceOut.layer}]")
        .mkString("\n")
      LoggingKt.Logger.debug("SemanticsValidator: Warning Unmatching or Missing Semantics\n" + errorMessage)
    }
    net
  }

}
