/*
 * Sorts the nodes of a network's Fln graph for tiling: which nodes can be tiled, which can start a
 * tiled run and which can end one. It also lists the Fln payloads with Const and DevNull layers
 * removed.
 */
package altair.dnn.convert.tilewiz

import altair.dnn.common.model.layers.{Const, DevNull, Layer, Output, Placeholder, Reshape, Transform}
import altair.dnn.common.model.net.{Fln, FlnNet, SingletonFln}
import altair.graph.lib.graph.Node
import altair.graph.lib.matcher.TypeMatcher


case class TilingUtil(flnNet: FlnNet, reservedMemory : Int = 1024) {

  case class ConstMatcher() extends TypeMatcher[Layer, Const]()
  case class DevNullMatcher() extends TypeMatcher[Layer, DevNull]()

  val flns = flnNet.cleanTypes(Set(ConstMatcher(), DevNullMatcher())).nodes.map(_.t) // remove consts and dev-nulls from graph

  /**
   * Only a Fln that wraps exactly one Const counts; a Const inside a larger Fln does not.
   */
  def isSingletonConst(fln: Fln) = fln match {
    case SingletonFln(const: Const) => true
    case _                          => false
  }
  
  def dataInEdges(node : Node[Fln]) = {
    flnNet.flnGraph.inEdges(node)
  }
  /**
   * A node qualifies when exactly one distinct in-edge is left after edges from singleton Consts
   * are dropped, as with a layer fed by one tensor plus two Consts.
   */
  val startTileOption = flnNet.flnGraph.nodes.filter(l => dataInEdges(l).filterNot(e => isSingletonConst(e.source.t)).distinct.size == 1 && l.t.outputs.size > 0).filterNot(notTileable).toSet // layers that have one non const input
  /**
   * An end candidate must also have exactly one out-edge.
   */
  val endTileOption   = startTileOption.filter(n => flnNet.flnGraph.outEdges(n).size == 1)
  val tileable = flnNet.flnGraph.nodes.filterNot(notTileable).toSet

  /**
   * Matches singleton Flns only, so any Fln with more than one layer counts as tileable.
   */
  def notTileable(n : Node[Fln]) = n.t match {
    case SingletonFln(devNull : DevNull)     => true
    case SingletonFln(transform : Transform) => true
    case SingletonFln(reshape : Reshape)     => true
    case SingletonFln(const : Const)         => true
    case SingletonFln(output : Output)       => true
    case SingletonFln(input : Placeholder)   => true
    case _                                   => false
  }

}
