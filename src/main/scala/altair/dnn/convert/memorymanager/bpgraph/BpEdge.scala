/*
 * Shared supertype of both edge directions, whose subtraits narrow the source and target node
 * types.
 */
package altair.dnn.convert.memorymanager.bpgraph

/**
  * BP edge
  */
trait BpEdge {
  val source: BpNode
  val target: BpNode
}
