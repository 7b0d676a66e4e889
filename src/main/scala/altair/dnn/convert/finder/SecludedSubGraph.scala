/*
 * Finds the layers lying between a start node and an end node: nodes reached downward from start
 * (halting at end) intersected with nodes reached upward from end (halting at start). The
 * traversals and intersection run eagerly at construction. validate checks that this region is
 * sealed, allowing only Const parents from outside. graphEdges collects the region's edges minus
 * those from Const sources, and graphImplant pairs the full graph with a graph built from them.
 */
package altair.dnn.convert.finder

import altair.dnn.common.model.layers.{Const, Layer}
import altair.graph.lib.graph.{Edge, Graph, GraphImplant, GraphLike, Node}
import conversion.ValidationResult

case class SecludedSubGraph(graph: GraphLike[Layer], start: Node[Layer], end: Node[Layer]) {

  // Collects the nodes reachable from currentNode, descending no further once the end node is reached
  def successorsDownToEnd(
                           graph: GraphLike[Layer],
                           currentNode: Node[Layer],
                           current: List[Node[Layer]]
                         ): List[Node[Layer]] = graph.children(currentNode) match {
    // A leaf returns only what this branch has accumulated; results of sibling branches are
    // concatenated by flatMap, so a node can appear more than once.
    case List() => current
    case children => children.flatMap(c =>
      if (!current.contains(c)) {
        // Children of end are never explored, though end itself is added when reached as a child.
        if (currentNode != end) {
          successorsDownToEnd(graph, c, c :: current)
        } else {
          current
        }
      } else {
        current
      }
    )
  }

  // Collects the nodes leading to currentNode, ascending no further once the start node is reached
  def ancestorsUpToStart(graph: GraphLike[Layer], currentNode: Node[Layer], current: List[Node[Layer]]): List[Node[Layer]] =
    graph.parents(currentNode) match {
      case List() => current
      case parents => parents.flatMap(c =>
        if (!current.contains(c)) {
          if (currentNode != start) {
            ancestorsUpToStart(graph, c, c :: current)
          } else {
            current
          }
        } else {
          current
        }
      )
    }

  /**
   * Both walks run when the instance is built, so construction cost grows with the number of
   * paths.
   */
  val startSuccessors: List[Node[Layer]] = successorsDownToEnd(graph, start, List())
  val endAncestors: List[Node[Layer]] = ancestorsUpToStart(graph, end, List())

  /**
   * For start→a→end plus start→b, startSuccessors is end, a, b and endAncestors is start, a, so
   * common is a.
   */
  val common: List[Node[Layer]] = startSuccessors.intersect(endAncestors)
  val allNodes: Set[Node[Layer]] = (start :: end :: common).toSet

  lazy val validate: IndexedSeq[ValidationResult] = {
    val startChildrenResult = ValidationResult(
      graph.children(start).forall(allNodes.contains),
      "Not all children of Start node are in common node group"
    )
    val endParentsResult = ValidationResult(
      graph.parents(end).forall(n => allNodes.contains(n) || n.t.isInstanceOf[Const]),
      "Not all parents of End node are in common node group or const"
    )

    val commonNodeResults = common.flatMap(n => {
      val children = graph.children(n)
      val parents = graph.parents(n)
      val allChildrenContained = children.forall(allNodes.contains)
      val allParentsContained = parents.forall(p => allNodes.contains(p) || p.t.isInstanceOf[Const])
      IndexedSeq(
        ValidationResult(allChildrenContained, s"Not all children of ${n.t.id} are in common node group"),
        ValidationResult(allParentsContained, s"Not all parents of ${n.t.id} are in common node group or const")
      )
    })

    // Results come as start, end, then two per common node, children before parents.
    IndexedSeq(startChildrenResult, endParentsResult) ++ commonNodeResults
  }

  // Edges leaving start, plus edges around end and the common nodes whose source is not a constant
  lazy val graphEdges: List[Edge[Layer]] =
    (
      graph.outEdges(start) ++
        (
          graph.inEdges(end) ++
            common.flatMap(n => graph.inEdges(n) ++ graph.outEdges(n))
          ).filterNot(e => e.source.t.isInstanceOf[Const])
      ).distinct

  lazy val graphImplant: GraphImplant[Layer] = GraphImplant(graph, Graph(graphEdges))
}
