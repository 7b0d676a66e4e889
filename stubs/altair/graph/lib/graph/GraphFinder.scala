/*
 * Stand-in for the outside graph library's subgraph search and rewriting (altair.graph.lib.graph),
 * written from the project's callers (LayerGraphReplacer, ConvGroupZipReplacer and the replacers).
 */
package altair.graph.lib.graph

import altair.graph.lib.matcher.Matcher

import scala.collection.mutable

/**
 * A subgraph with its boundary edges: inEdges come from outside into it, outEdges go from it to
 * outside. Equality is structural and ignores the order of the boundary edges.
 */
case class GraphImplant[+T](subGraph: Graph[T], inEdges: List[Edge[T]], outEdges: List[Edge[T]]) {
  def allEdges: List[Edge[T]] = inEdges ++ subGraph.edges() ++ outEdges

  override def equals(o: Any): Boolean = o match {
    case g: GraphImplant[_] => subGraph == g.subGraph && inEdges.toSet == g.inEdges.toSet && outEdges.toSet == g.outEdges.toSet
    case _ => false
  }
  override def hashCode: Int = (subGraph, inEdges.toSet, outEdges.toSet).##
}

object GraphImplant {
  /** subGraph with the edges of graph that cross its border, in the edge order of graph. */
  def apply[T](graph: GraphLike[T], subGraph: Graph[T]): GraphImplant[T] = {
    val inside = subGraph.nodesSet[T]()
    val crossing = subGraph.nodes().flatMap(n => graph.inEdges(n) ++ graph.outEdges(n)).distinct.sortBy(graph.edgeOrder)
    GraphImplant(subGraph, crossing.filterNot(e => inside(e.source)), crossing.filterNot(e => inside(e.target)))
  }

  def apply[T](subGraph: Graph[T], inEdges: Set[_ <: Edge[T]], outEdges: Set[_ <: Edge[T]]): GraphImplant[T] =
    GraphImplant(subGraph, inEdges.toList, outEdges.toList)
}

abstract class GraphFindQuery[T] {
  /** The pattern: each node holds the matcher a host node must pass; edges keep their direction. */
  def matcher: Graph[Matcher[T]]
}

abstract class GraphReplacer[T] extends GraphFindQuery[T] {
  /** Returns the implant to put in place of found; returning found (or an equal implant) changes nothing. */
  def generateReplacement(found: GraphImplant[T]): GraphImplant[T]
}

case class GraphFindEntry[T](found: GraphImplant[T])

class GraphFinder[T] private (ns: List[Node[T]], es: List[Edge[T]]) extends Graph[T](ns, es) {

  /** Every match of the query's pattern, overlapping ones included. */
  def findWithDuplicates(q: GraphFindQuery[T]): List[GraphFindEntry[T]] =
    GraphFinder.matches(this, q.matcher).map(m => GraphFindEntry(GraphFinder.found(this, m)))

  /**
   * One pass: each match, in order, is handed to the replacer as found on the current graph and the
   * replacement is spliced in. A match is skipped when one of its nodes is gone or was found or
   * made by an earlier replacement of this pass.
   */
  def findReplace(r: GraphReplacer[T]): Graph[T] = {
    var g: GraphFinder[T] = this
    var alive = g.nodesSet[T]()
    val touched = mutable.HashSet.empty[Any]
    GraphFinder.matches(this, r.matcher).foreach { m =>
      if (m.forall(n => !touched(n) && alive(n))) {
        val found = GraphFinder.found(g, m)
        val replacement = r.generateReplacement(found)
        if (replacement != found) {
          val before = alive
          g = g.splice(found, replacement)
          alive = g.nodesSet[T]()
          touched ++= m ++ g.nodes().filterNot(before)
        }
      }
    }
    g
  }

  /**
   * Removes the found nodes with every edge touching them, then adds the replacement's nodes and
   * edges, boundary edges included (nodes they name come back). New nodes and edges take the place
   * of the first removed ones. A replacement equal to found changes nothing.
   */
  def replace(found: GraphImplant[T], replacement: GraphImplant[T]): GraphFinder[T] =
    if (replacement == found) this else splice(found, replacement)

  /** replace, for a replacement known to differ from found. */
  private def splice(found: GraphImplant[T], replacement: GraphImplant[T]): GraphFinder[T] = {
    val removed = found.subGraph.nodesSet[T]()
    val cut = (e: Edge[T]) => removed(e.source) || removed(e.target)
    val keptNodes = nodes().filterNot(removed)
    val keptEdges = edges().filterNot(cut)
    val added = (replacement.subGraph.edges() ++ replacement.inEdges ++ replacement.outEdges).distinct
    val addedNodes = (replacement.subGraph.nodes() ++ added.flatMap(e => List(e.source, e.target))).distinct
    def insert[A](kept: List[A], at: Int, add: List[A]): List[A] =
      if (at < 0) kept ++ add else kept.take(at) ++ add ++ kept.drop(at)
    new GraphFinder(
      insert(keptNodes, nodes().indexWhere(removed), addedNodes.filterNot(keptNodes.toSet)),
      insert(keptEdges, edges().indexWhere(cut), added.filterNot(keptEdges.toSet))
    )
  }
}

object GraphFinder {
  def apply[T](g: GraphLike[T]): GraphFinder[T] = new GraphFinder(g.nodes(), g.edges())

  /**
   * The matched nodes in pattern order, every edge of g among them and the edges crossing their
   * border; the in-edges node by node in the pattern's topological order, port by port.
   */
  private def found[T](g: GraphLike[T], m: List[Node[T]]): GraphImplant[T] = {
    val inside = m.toSet
    val implant = GraphImplant(g, Graph(m.flatMap(g.outEdges).filter(e => inside(e.target)).sortBy(g.edgeOrder), m))
    val rank: Map[Any, Int] = implant.subGraph.topoSort().zipWithIndex.toMap
    implant.copy(inEdges = implant.inEdges.sortBy(e => (rank(e.target), e.targetPort)))
  }

  /**
   * Each match maps the pattern nodes, in pattern order, to distinct host nodes whose payloads pass
   * their matchers, with a host edge for every pattern edge. Matches come in the topological order
   * of the host node given to the first pattern node, then of the second, and so on.
   */
  private def matches[T](g: GraphLike[T], pattern: Graph[Matcher[T]]): List[List[Node[T]]] = {
    val pNodes = pattern.nodes().toIndexedSeq
    val pIndex: Map[Any, Int] = pNodes.zipWithIndex.toMap
    val pEdges = pattern.edges().map(e => (pIndex(e.source), pIndex(e.target)))
    // Placing order: next comes the first pattern node linked to one already placed, if any.
    val order = mutable.ArrayBuffer.empty[Int]
    while (order.size < pNodes.size) {
      val linked = pEdges.collect { case (a, b) if order.contains(a) != order.contains(b) => if (order.contains(a)) b else a }
      order += linked.minOption.getOrElse(pNodes.indices.find(!order.contains(_)).get)
    }
    val sorted = g.topoSort()
    val rank: Map[Any, Int] = (sorted ++ g.nodes().filterNot(sorted.toSet)).zipWithIndex.toMap
    val links: Set[(Any, Any)] = g.edges().map(e => (e.source, e.target)).toSet
    val image = mutable.Map.empty[Int, Node[T]]
    val res = List.newBuilder[List[Node[T]]]

    def place(k: Int): Unit =
      if (k == order.size) res += pNodes.indices.map(image).toList
      else {
        val p = order(k)
        val candidates = pEdges.collectFirst {
          case (a, b) if b == p && image.contains(a) => g.children(image(a))
          case (a, b) if a == p && image.contains(b) => g.parents(image(b))
        }.getOrElse(g.nodes())
        candidates.sortBy(rank).foreach { h =>
          if (!image.values.exists(_ == h) && pNodes(p).t.matches(h.t)) {
            image(p) = h
            if (pEdges.forall { case (a, b) => !(a == p || b == p) || !image.contains(a) || !image.contains(b) || links((image(a), image(b))) })
              place(k + 1)
            image -= p
          }
        }
      }

    if (pNodes.nonEmpty) place(0)
    res.result()
  }
}
