package altair.dnn.convert.net.math_utils.structures

/**
 * A persistent directed graph: every change gives a new graph. Edges are (parent, child) pairs,
 * kept in insertion order.
 */
case class SimpleDirectedGraphNet[T](nodes: List[T], edges: List[(T, T)]) {

  def parents(node: T): Seq[T] = edges.collect { case (p, c) if c == node => p }

  /** Drops the removed edges, then adds the added ones (an edge already present is not repeated). */
  def updateConnections(added: List[(T, T)], removed: Seq[(T, T)]): SimpleDirectedGraphNet[T] =
    copy(edges = (edges.filterNot(removed.contains) ++ added).distinct)

  /** The graph without node and every edge touching it. */
  def removeNode(node: T): SimpleDirectedGraphNet[T] =
    SimpleDirectedGraphNet(nodes.filterNot(_ == node), edges.filterNot(e => e._1 == node || e._2 == node))
}
