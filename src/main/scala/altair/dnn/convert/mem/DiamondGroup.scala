/*
 * Estimates memory for a diamond of parallel chains between start and end nodes, taking sizes from
 * the first chain and scaling by the chain count; DiamondGroupResults bundles groups with a memory
 * graph and layer schedule.
 */
package altair.dnn.convert.mem

import altair.dnn.common.model.layers.{Layer, LayerOut}
import altair.dnn.common.model.net.Fln
import altair.dnn.convert.mem.scheduling.TensorMemoryElement
import altair.dnn.convert.memorymanager.schedule.MemoryGraph
import altair.graph.lib.graph.Node

case class DiamondGroup(start: Node[Fln], end: Node[Fln], innerNodes: Set[Node[Fln]],
                        innerChains: List[List[Node[Fln]]],
                        dynMemorySize: LayerOut => Int) {

  /**
   * Every size below reads innerChains.head, so an empty innerChains or empty first chain throws
   * at construction.
   */
  val markerNode: Node[Fln] = innerChains.head.head
  val nodes: List[Node[Fln]] = List(start, end) ++ innerNodes

  private lazy val chainLength = innerChains.head.length

  val entryBlockSize: Int = dynMemorySize(innerChains.head.head.t.output)
  val exitBlockSize: Int = dynMemorySize(innerChains.head.last.t.output)

  val firstRowSize: Int = entryBlockSize * innerChains.size
  val lastRowSize: Int = exitBlockSize * innerChains.size

  val chainMemorySizes: List[Int] = innerChains.head.map(n => dynMemorySize(n.t.output))

  // Largest memory needed by two neighbouring nodes of a chain at once
  val maxInnerCutSize: Int = if (chainLength > 1) {
    chainMemorySizes.dropRight(1).zip(chainMemorySizes.tail).map(x => x._1 + x._2).max
  } else {
    // A one-node chain's entry and exit are the same node, so its size counts twice.
    entryBlockSize + exitBlockSize
  }

  lazy val segmentSize: Int = innerChains.head.length match {
    case 1 => lastRowSize
    // Three chains sized 4, 6, 3 give 9 - 3 + 10 = 16: one chain at its widest neighbour pair, the
    // others at their exit.
    case _ => (lastRowSize - exitBlockSize) + maxInnerCutSize
  }

  lazy val scheduleSize: Int = segmentSize
}

case class DiamondGroupResults(groups: List[DiamondGroup],
                               memoryGraph: MemoryGraph[Layer, TensorMemoryElement],
                               schedule: List[Layer])
