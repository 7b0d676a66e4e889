/*
 * Checks that every FlnEdge carries an 8-bit quantized tensor, skipping edges where either end Fln
 * begins with an exempt layer kind. Any offending edges stop the conversion with one message that
 * lists each offending source Fln.
 */
package altair.dnn.convert.main

import altair.dnn.common.model.layers.{Cast, Const, DevNull, MultiClassNms, Output, Reshape, TopK, Transform}
import altair.dnn.common.model.net.{FlnEdge, FlnNet}

case class FlnNetValidator(flnNet: FlnNet) {
  def validate: Unit = {
    validateFlnEdges
  }

  /**
   * Only the first node in order of each Fln decides, so an edge whose source Fln starts with
   * Reshape is skipped even if later nodes in that Fln are not exempt.
   */
  private def isFlnEdgeCheckable(e: FlnEdge): Boolean = {
    val sourceNotCheckable = e.source.t.nodesByOrder.head match {
      case _: Const     => true
      case _: TopK      => true
      case _: Reshape   => true
      case _: Transform => true
      case _: Cast      => true
      case _            => false
    }
    val targetNotCheckable = e.target.t.nodesByOrder.head match {
      case _: Output       => true
      case _: DevNull      => true
      case _: Reshape      => true
      case _: Transform    => true
      case _: Cast         => true
      case _: MultiClassNms => true
      case _               => false
    }

    !(sourceNotCheckable || targetNotCheckable)
  }

  private def validateFlnEdges: Unit = {
    val edges = flnNet.flnGraph.edges.collect { case x: FlnEdge => x }
    val edgesToCheck = edges.filter(e => isFlnEdgeCheckable(e))
    val badEdges = edgesToCheck.filter(e => e.sourceLayerOut.tensorDesc.qtype.nbits != 8)
    if (badEdges.size > 0) {
      // Sources are gathered into a set, so an Fln with several bad out-edges is listed once.
      val badFlns = badEdges.map(e => e.source.t).toSet
      val msg = "Number of bits in qtype of tensor on FlnEdge should be 8\n" +
                "This requirement is violated on the following Flns:\n" +
                badFlns.mkString("\n")
      // badFlns is non-empty whenever this line runs, so this require always fails and throws
      // IllegalArgumentException carrying the message.
      require(badFlns.size == 0, msg)
    }
  }

}
