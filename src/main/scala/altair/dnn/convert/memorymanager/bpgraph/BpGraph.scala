package altair.dnn.convert.memorymanager.bpgraph

import altair.dnn.convert.memorymanager.bpgraph.EdgeAb.SimpleEdgeAb
import altair.dnn.convert.memorymanager.bpgraph.EdgeBa.SimpleEdgeBa
import altair.dnn.convert.memorymanager.bpgraph.NodeA.SimpleNodeA
import altair.dnn.convert.memorymanager.bpgraph.NodeB.SimpleNodeB

import scala.annotation.tailrec
import scala.collection.mutable

object BpGraph {

  def apply[A,B](edgesAb: IndexedSeq[EdgeAb[A, B]], edgesBa: IndexedSeq[EdgeBa[A, B]]): BpGraph[A, B] = {
    if(edgesAb.isEmpty && edgesBa.isEmpty) {
      empty[A, B]
    } else {
      new BpGraph[A, B](edgesAb, edgesBa)
    }
  }

  def apply[A, B](bpEdges: IndexedSeq[BpEdge]): BpGraph[A, B] = {
    // Only the Simple edge classes are kept. Type arguments are erased, so the match checks the
    // class alone.
    val edgesAb = bpEdges.collect({ case e: SimpleEdgeAb[A, B] => e})
    val edgesBa = bpEdges.collect({ case e: SimpleEdgeBa[A, B] => e})
    BpGraph[A, B](edgesAb, edgesBa)
  }

  def apply[A, B](): BpGraph[A, B] = empty[A, B]

  def empty[A, B]: BpGraph[A, B] = new BpGraph[A, B](IndexedSeq(), IndexedSeq())

}

/**
  *
  * @param edgesAb list of edges from side A to B
  * @param edgesBa list of edges from side B to A
  * @tparam A type parameter of NodeA
  * @tparam B type param of NodeB
  */
class BpGraph[A, B](
    override val edgesAb: IndexedSeq[EdgeAb[A, B]],
    override val edgesBa: IndexedSeq[EdgeBa[A, B]]
) extends BpGraphLike[A, B] {
  type EdgesAb[X, Y] = IndexedSeq[EdgeAb[X, Y]]
  type EdgesBa[X, Y] = IndexedSeq[EdgeBa[X, Y]]
  type NodesA[X]     = IndexedSeq[NodeA[X]]
  type NodesB[X]     = IndexedSeq[NodeB[X]]
  type BpNodes       = IndexedSeq[BpNode]

  //***** Caches *****

  // Nodes in partition A, ie: those that compose NodeA
  val nodesA: NodesA[A] = (
    edgesAb.collect({ case SimpleEdgeAb(source, _) => source }) ++
      edgesBa.collect({ case SimpleEdgeBa(_, target) => target })
  ).distinct.sortBy(_.toString)

  // Nodes in partition B, ie: those that compose NodeB
  val nodesB: NodesB[B] = (
    edgesBa.collect({ case SimpleEdgeBa(source, _) => source }) ++
      edgesAb.collect({ case SimpleEdgeAb(_, target) => target })
  ).distinct.sortBy(_.toString)

  // Cached childrenA
  val childrenAcache: Map[NodeA[A], NodesB[B]] =
    // Nodes without outgoing edges are absent from the map, so children falls back to an empty
    // sequence.
    edgesAb.groupBy(_.source).collect({ case (a, edges) => a -> edges.map(_.target) })

  override def children(n: NodeA[A]): NodesB[B] = childrenAcache.getOrElse(n, IndexedSeq())

  // Cached childrenB
  val childrenBcache: Map[NodeB[B], NodesA[A]] =
    edgesBa.groupBy(_.source).collect({ case (b, edges) => b -> edges.map(_.target) })

  override def children(n: NodeB[B]): NodesA[A] = childrenBcache.getOrElse(n, IndexedSeq())

  def childrenBpNode(node: BpNode): IndexedSeq[BpNode] = node match {
    case a: SimpleNodeA[A] => children(a)
    case b: SimpleNodeB[B] => children(b)
  }

  // Cached parentsA
  val parentsAcache: Map[NodeA[A], NodesB[B]] =
    edgesBa.groupBy(_.target).collect({ case (a, edges) => a -> edges.map(_.source) })

  override def parents(n: NodeA[A]): NodesB[B] = parentsAcache.getOrElse(n, IndexedSeq())

  // Cached parentsB
  val parentsBcache: Map[NodeB[B], NodesA[A]] =
    edgesAb.groupBy(_.target).collect({ case (b, edges) => b -> edges.map(_.source) })

  override def parents(n: NodeB[B]): NodesA[A] = parentsBcache.getOrElse(n, IndexedSeq())

  private def parentsBpNode(node: BpNode): IndexedSeq[BpNode] = node match {
    case a: SimpleNodeA[A] => parents(a)
    case b: SimpleNodeB[B] => parents(b)
  }

  override def contains(n: BpNode): Boolean = n match {
    case n: SimpleNodeA[A] => nodesA.contains(n)
    case n: SimpleNodeB[B] => nodesB.contains(n)
    case _                 => false
  }

  override def contains(e: BpEdge): Boolean = e match {
    case e: SimpleEdgeAb[A, B] => edgesAb.contains(e)
    case e: SimpleEdgeBa[A, B] => edgesBa.contains(e)
    case _                     => false
  }

  // Cached in edges of nodes
  val inEdgesCache: Map[BpNode, IndexedSeq[BpEdge]] =
    (edgesAb.groupBy(_.target).toSeq ++ edgesBa.groupBy(_.target).toSeq).toMap

  def inEdges(node: BpNode): IndexedSeq[BpEdge] = inEdgesCache.getOrElse(node, IndexedSeq())

  def inEdgesAb(node: NodeB[B]): IndexedSeq[EdgeAb[A, B]] =
    // The in-edges of a B node are built from edgesAb only, so the pattern is expected to match.
    // An edge of any other class would throw MatchError.
    inEdgesCache.getOrElse(node, IndexedSeq()).map({ case e: EdgeAb[A, B] => e })

  def inEdgesBa(node: NodeA[A]): IndexedSeq[EdgeBa[A, B]] =
    inEdgesCache.getOrElse(node, IndexedSeq()).map({ case e: EdgeBa[A, B] => e })

  // Cached out edges of nodes
  val outEdgesCache: Map[BpNode, IndexedSeq[BpEdge]] =
    (edgesAb.groupBy(_.source).toSeq ++ edgesBa.groupBy(_.source).toSeq).toMap

  def outEdges(node: BpNode): IndexedSeq[BpEdge] = outEdgesCache.getOrElse(node, IndexedSeq())

  def outEdgesAb(node: NodeA[A]): IndexedSeq[EdgeAb[A, B]] =
    outEdgesCache.getOrElse(node, IndexedSeq()).map({ case e: EdgeAb[A, B] => e })

  def outEdgesBa(node: NodeB[B]): IndexedSeq[EdgeBa[A, B]] =
    outEdgesCache.getOrElse(node, IndexedSeq()).map({ case e: EdgeBa[A, B] => e })

  override def routeExist(origin: BpNode, destination: BpNode): Boolean = {
    @tailrec
    def routeExistBfs(queue: IndexedSeq[BpNode], visited: IndexedSeq[BpNode]): Boolean =
      // The origin is checked against the destination first, so a node always has a route to
      // itself.
      if (queue.isEmpty) {
        false
      } else if (queue(0) == destination) {
        true
      } else {
        val currentNode  = queue(0)
        // Only visited nodes are filtered out, so a node may be queued twice. It is then expanded
        // again, but its visited children are skipped.
        val nodesToAdd   = childrenBpNode(currentNode).filterNot(x => visited.contains(x))
        val updatedQueue = queue.drop(1) ++ nodesToAdd
        routeExistBfs(updatedQueue, IndexedSeq(currentNode) ++ visited)
      }

    routeExistBfs(IndexedSeq(origin), IndexedSeq())
  }

  override def add(addedEdgesAb: EdgesAb[A, B], addedEdgesBa: EdgesBa[A, B]): BpGraph[A, B] =
    // Duplicates are dropped on add. Remove uses diff, which drops one occurrence per listed edge.
    BpGraph[A, B]((edgesAb ++ addedEdgesAb).distinct, (edgesBa ++ addedEdgesBa).distinct)

  override def remove(removedEdgesAb: EdgesAb[A, B], removedEdgesBa: EdgesBa[A, B]): BpGraph[A, B] =
    BpGraph[A, B](edgesAb.diff(removedEdgesAb), edgesBa.diff(removedEdgesBa))

  /**
   * Sources and sinks cover both partitions. A node counts as a source when it has no parents on
   * either side.
   */
  override val sources: BpNodes = nodesA.filter(x => parents(x).isEmpty) ++ nodesB.filter(x => parents(x).isEmpty)

  override val sinks: BpNodes = nodesA.filter(x => children(x).isEmpty) ++ nodesB.filter(x => children(x).isEmpty)

  /**
    * Recursively build the topological sorting of the graph.
    * Must be called with front and frontExtension equals to the set of edges leaving
    * the source nodes.
    * Return the sorting of the graph and true iff the graph contains at least one loop.
    * If the graph contains loops, the sorting might be incomplete (but will contains either
    * some or all the node that can be sorted).
    */
  @tailrec
  private def recTopoSort(front: IndexedSeq[BpEdge], frontExtension: IndexedSeq[BpEdge],
                          resultAcc: BpNodes): (IndexedSeq[BpNode], Boolean) = {
    // Once the front is empty, every node should have been emitted. A count below the total node
    // count means some nodes were never reached, which is reported as a loop.
    if(front.isEmpty) {
      (resultAcc.reverse, resultAcc.size != nodesB.size + nodesA.size)
    } else {

      val candidateNodes = frontExtension.map(_.target).distinct

      // A node is ready only when all of its in-edges are in the front, meaning every parent has
      // already been emitted. Otherwise a node with two parents could be emitted before its second
      // parent.
      val selectedNodes = candidateNodes.filter(n => inEdges(n).forall(front.contains(_)))
      val selectedEdges = selectedNodes.flatMap(n => inEdges(n))

      val selectedContinuationEdges = selectedEdges.flatMap(e => outEdges(e.target)).distinct

      // The front still holds edges, but none of their targets is ready. Every target is waiting
      // on an edge that can never arrive, so the remaining nodes form or follow a cycle.
      if(selectedEdges.isEmpty) {
        (resultAcc.reverse, true)
      } else {
        // Consumed edges leave the front, and the out-edges of the nodes just emitted join it.
        val newFront = front.diff(selectedEdges).++(selectedContinuationEdges)
        // Nodes are prepended, so the accumulator is in reverse order until the final reverse.
        val newAcc =  selectedEdges.map(_.target).distinct.++(resultAcc)
        recTopoSort(newFront, selectedContinuationEdges, newAcc)
      }
    }
  }

  /**
    * Internal variable only. Cached result of the recursive call of recTopoSort.
    */
  val topoSortAndContainLoopWrapper: (IndexedSeq[BpNode], Boolean) = {
    val front: IndexedSeq[IndexedSeq[BpEdge]] = sources.map(outEdges)
    // Sources are seeded as already emitted. Both parameters start as all edges leaving them, as
    // recTopoSort requires.
    recTopoSort(front.flatten, front.flatten, sources)
  }

  /**
    * @return true iff the graph contains a loop
    */
  override lazy val containLoops: Boolean = topoSortAndContainLoopWrapper._2

  /**
    * @return The list of Nodes in topological sorting. The first nodes of the list are source nodes.
    *         Warning, the result is not unique.
    *         IllegalArgumentException if graph contains loops.
    */
  override lazy val topoSort: BpNodes = if (topoSortAndContainLoopWrapper._2) {
    // This also throws when a partial sort exists, since a partial order is never returned here.
    throw new IllegalArgumentException("cyclic graph")
  } else {
    topoSortAndContainLoopWrapper._1
  }

  /**
    * Return all nodes connected to the [[node]].
    * @param node start node
    * @param visited not used
    * @return All the nodes connected to node
    */
  def recConnectedNodes(node: BpNode, visited: BpNodes): BpNodes = {
    @tailrec
    def recIsConnected(queue: List[BpNode], visited: mutable.Set[BpNode]): mutable.Set[BpNode] = {
      queue match {
        case Nil => visited
        case currentNode :: tail =>
          if (visited(currentNode)) {
            recIsConnected(tail, visited)
          } else {
            visited += currentNode
            val nextNodes = currentNode match {
              // Neighbours in both directions are followed, so this collects the undirected
              // component.
              case node: NodeA[A] => (children(node) ++ parents(node)).distinct
              case node: NodeB[B] => (children(node) ++ parents(node)).distinct
            }
            recIsConnected(tail ++ nextNodes, visited)
          }
      }
    }

    recIsConnected(List(node), mutable.Set()).toIndexedSeq
  }

  /**
    * Return all edges connected to the [[node]].
    * Warning: the return edges are not sorted.
    *
    * @param node start node
    * @param visited set of already visited nodes. This parameter is necessary for the
    *                recursive call without introducing one internal function.
    * @return All the edges connected to node
    */
  def recConnectedEdges(node: BpNode, visited: BpNodes): IndexedSeq[BpEdge] = {
    // Here visited holds only the nodes on the current recursion path, so a node reachable by
    // several paths is explored once per path.
    val relatives = (childrenBpNode(node) ++ parentsBpNode(node)).filterNot(visited.contains(_))

    inEdges(node) ++ outEdges(node) ++
      relatives.flatMap(x => recConnectedEdges(x, visited ++ IndexedSeq(node))).distinct
  }

  /**
    * Check whether the graph is connected or not.
    * @return true is the graph is connected, false otherwise.
    */
  override lazy val isConnected: Boolean =
    // A graph with a loop, or with an empty partition, is always reported as not connected.
    !containLoops &&
      nodesA.nonEmpty && nodesB.nonEmpty &&
      (nodesA ++ nodesB).size == recConnectedNodes(nodesA(0), IndexedSeq()).size

  /**
    * Flip the orientation of the edges in the graph
    * @return Graph with reversed edges
    */
  private def reverseEdges: BpGraph[A, B] = {
    // A B-to-A edge b->a becomes an A-to-B edge a->b, which preserves the bipartite split.
    val newEdgesAb: EdgesAb[A, B] = edgesBa.map(edge => EdgeAb(edge.target, edge.source))
    val newEdgesBa: EdgesBa[A, B] = edgesAb.map(edge => EdgeBa(edge.target, edge.source))
    BpGraph(newEdgesAb, newEdgesBa)
  }

  /**
    * @return The list of Nodes in reversed topological sorting.
    *         Warning, the result is not unique.
    *         IllegalArgumentException if graph contains loops.
    */
  override lazy val reverseTopoSort: BpNodes =  reverseEdges.topoSort

  /**
    * Remove a node and its edges from the graph.
    */
  private def removeNode(node: BpNode): BpGraph[A, B] = {
    node match {
      case a: NodeA[A] =>
        // Removing a node's edges removes the node. A neighbour whose only edges touched it
        // disappears too.
        BpGraph[A,B](edgesAb.filterNot(_.source == a), edgesBa.filterNot(_.target == a))
      case b: NodeB[B] =>
        BpGraph[A,B](edgesAb.filterNot(_.target == b), edgesBa.filterNot(_.source == b))
    }
  }

  /**
    * Whether the graph is a perfect match; always true, no check is performed.
    */
  override val isPerfectMatch: Boolean = true

  /**
    * Return the list of A's nodes that, if removed, will make the graph disconnected.
    */
  def findCutNodesAInefficient: NodesA[A] = nodesA.collect({ case a if !removeNode(a).isConnected => a})

  /**
    * Cut nodes of partition A; always empty.
    */
  override val findCutNodesA: NodesA[A] = IndexedSeq()

  /**
    * Cut nodes of partition B; always empty.
    */
  override val findCutNodesB: NodesB[B] = IndexedSeq()

  //*****Misc*****
  override def toString(): String = {
    edgesAb.mkString(",") + "\n" + edgesBa.mkString(",")
  }
}
