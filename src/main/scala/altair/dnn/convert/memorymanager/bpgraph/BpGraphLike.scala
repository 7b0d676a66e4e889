package altair.dnn.convert.memorymanager.bpgraph

/**
  * BpGraphLike
  */
trait BpGraphLike[A, B] {
  /**
   * Edges from set A into set B. Each direction has its own typed sequence, so no edge can join
   * two nodes of the same set, and any path alternates between A and B nodes.
   */
  val edgesAb: IndexedSeq[EdgeAb[A, B]]

  /**
   * Edges from set B back into set A. A cycle needs edges in both directions, so containLoops,
   * topoSort and reverseTopoSort only matter when this sequence is non-empty. add and remove take
   * and return both sequences together.
   */
  val edgesBa: IndexedSeq[EdgeBa[A, B]]

  /**
    * Get the children nodes of NodeA
    *
    * @param n A NodeA
    * @return
    */
  def children(n: NodeA[A]): IndexedSeq[NodeB[B]]

  /**
    * Get the children nodes of NodeB
    *
    * @param n A NodeB
    * @return
    */
  def children(n: NodeB[B]): IndexedSeq[NodeA[A]]

  /**
    * Get the parents node of NodeA
    *
    * @param n A NodeA
    * @return
    */
  def parents(n: NodeA[A]): IndexedSeq[NodeB[B]]

  /**
    * Get the parents node of NodeB
    *
    * @param n A NodeB
    * @return
    */
  def parents(n: NodeB[B]): IndexedSeq[NodeA[A]]

  /** Does the node in the graph?
    *
    * @param n node
    * @return
    */
  def contains(n: BpNode): Boolean

  /** Does the edge in the graph?
    *
    * @param e Edge
    * @return
    */
  def contains(e: BpEdge): Boolean

  /** Judge if route from node a to b exist
    *
    * @param a source node
    * @param b target node
    */
  def routeExist(a: BpNode, b: BpNode): Boolean

  /**
    * Add edges to graph, endpoints of edges will be also added to graph
    *
    * @param edgesAB Edges in form of A->B
    * @param edgesBA Edges in form of B->A
    * @return A new graph with updated node and edges
    */
  def add(
           edgesAB: IndexedSeq[EdgeAb[A, B]],
           edgesBA: IndexedSeq[EdgeBa[A, B]]
         ): BpGraphLike[A, B]

  /**
    * Remove edges from graph
    *
    * @param edgesAB Edges in form of A->B
    * @param edgesBA Edges in form of B->A
    * @return A new graph with updated node and edges
    */
  def remove(
              edgesAB: IndexedSeq[EdgeAb[A, B]],
              edgesBA: IndexedSeq[EdgeBa[A, B]]
            ): BpGraphLike[A, B]

  /**
    * Get the sources of the graph
    *
    * @return A sequence of nodes that are the sources of the graph
    */
  val sources: IndexedSeq[BpNode]

  /**
    * Get the sinks of the graph
    *
    * @return A sequence of nodes that are the sinks of the graph
    */
  val sinks: IndexedSeq[BpNode]

  /** Tell whether the graph is connected, if the graph is directed, returns
    * a judgement of weakly connection
    *
    * @return
    */
  val isConnected: Boolean

  /**
    * Judge if the graph contains loops
    *
    * @return
    */
  val containLoops: Boolean

  /** Topological sort of the graph
    * will include all the nodes in the graph
    *
    * @return A sequence of nodes after topological sort
    */
  val topoSort: IndexedSeq[BpNode]

  /** Reverse topological sort of the graph
    *
    * @return A sequence of nodes after reverse topological sort
    */
  val reverseTopoSort: IndexedSeq[BpNode]

  /**
    * Tell whether the graph is perfectly matched
    */
  val isPerfectMatch: Boolean

  /** Find the cut of NodeA
    */
  val findCutNodesA: IndexedSeq[NodeA[A]]

  /** Find the cut of NodeB
    */
  val findCutNodesB: IndexedSeq[NodeB[B]]

}
