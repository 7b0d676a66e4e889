/*
 * Stand-in for the outside graph library's graph model (altair.graph.lib.graph): nodes, edges and
 * immutable graphs, written from the project's callers (replacers, finders, memory scheduler).
 * Every list keeps insertion order (never hash order).
 */
package altair.graph.lib.graph

import scala.collection.mutable

/** A node is its payload: equality and hash ignore the second field. */
case class Node[+T](t: T, id: String = "") {
  override def equals(o: Any): Boolean = o match {
    case n: Node[_] => t == n.t
    case _ => false
  }
  override def hashCode: Int = t.##
  override def toString: String = s"Node($t)"
}

/** A directed edge running from source (tail) to target (head). Subclasses give value equality. */
trait Edge[+T] {
  def source: Node[T]
  def target: Node[T]
  def tail: Node[T] = source
  def head: Node[T] = target
  /** The target's input port, which orders a node's in-edges; 0 where edges have no ports. */
  def targetPort: Int = 0
}

/** The edge the library builds itself (GraphBuilder, +>>): from `in` to `out`. */
case class LinearGraphEdge[+T](in: T, out: T) extends Edge[T] {
  def source: Node[T] = Node(in)
  def target: Node[T] = Node(out)
}

/** Read-only graph API; implementations give nodes() and edges(), each without duplicates. */
trait GraphLike[+T] {
  def nodes(): List[Node[T]]
  def edges(): List[Edge[T]]

  private lazy val inMap: Map[Any, List[Edge[T]]] = edges().groupBy(e => e.target: Any)
  private lazy val outMap: Map[Any, List[Edge[T]]] = edges().groupBy(e => e.source: Any)
  private[graph] lazy val edgeOrder: Map[Any, Int] = edges().zipWithIndex.toMap

  def nodesVals(): List[T] = nodes().map(_.t)
  def nodesSet[B >: T](): Set[Node[B]] = nodes().toSet
  def edgesSet[B >: T](): Set[Edge[B]] = edges().toSet
  def isEmpty: Boolean = nodes().isEmpty
  def isSingleton(): Boolean = nodes().size == 1

  /** Edges ending at n, in edge order. */
  def inEdges[B >: T](n: Node[B]): List[Edge[T]] = inMap.getOrElse(n, Nil)
  /** Edges leaving n, in edge order. */
  def outEdges[B >: T](n: Node[B]): List[Edge[T]] = outMap.getOrElse(n, Nil)
  def outDegree[B >: T](n: Node[B]): Int = outEdges(n).size
  def parents[B >: T](n: Node[B]): List[Node[T]] = inEdges(n).map(_.source).distinct
  def children[B >: T](n: Node[B]): List[Node[T]] = outEdges(n).map(_.target).distinct
  def sources: List[Node[T]] = nodes().filter(inEdges(_).isEmpty)
  def sinks: List[Node[T]] = nodes().filter(outEdges(_).isEmpty)

  /** Kahn's algorithm; among the nodes ready at a time the earliest in node order goes first. Nodes on cycles are left out. */
  def topoSort(): List[Node[T]] = {
    val ns = nodes().toIndexedSeq
    val index: Map[Any, Int] = ns.zipWithIndex.toMap
    val waiting = mutable.ArrayBuffer.from(ns.map(inEdges(_).size))
    val ready = mutable.SortedSet.from(ns.indices.filter(waiting(_) == 0))
    val res = List.newBuilder[Node[T]]
    while (ready.nonEmpty) {
      val i = ready.head
      ready -= i
      res += ns(i)
      outEdges(ns(i)).foreach { e =>
        val j = index(e.target)
        waiting(j) -= 1
        if (waiting(j) == 0) ready += j
      }
    }
    res.result()
  }

  /** Reverse postorder of a depth-first walk from the sources: each branch comes out in one piece, first branch first. */
  def topoSortDfs(): List[Node[T]] = {
    val visited = mutable.HashSet.empty[Any]
    var order = List.empty[Node[T]]
    (sources.reverse ++ nodes().reverse).foreach { root =>
      if (visited.add(root)) {
        val stack = mutable.Stack((root, children(root).reverse))
        while (stack.nonEmpty) {
          val (n, rest) = stack.pop()
          rest match {
            case c :: cs =>
              stack.push((n, cs))
              if (visited.add(c)) stack.push((c, children(c).reverse))
            case Nil => order = n :: order
          }
        }
      }
    }
    order
  }

  /** Dependency order: head is the input end, last the output end. */
  def getNodesWithInputNodes: List[Node[T]] = topoSort()

  /** The weakly connected components, in the order of their first node. */
  def disjoint: List[Graph[T]] = {
    val comp = mutable.HashMap.empty[Any, Int]
    var count = 0
    nodes().foreach { n =>
      if (!comp.contains(n)) {
        comp(n) = count
        var front = List(n)
        while (front.nonEmpty) front = front.flatMap(m => parents(m) ++ children(m)).filter(comp.put(_, count).isEmpty)
        count += 1
      }
    }
    val ns = nodes().groupBy(comp)
    val es = edges().groupBy(e => comp(e.source))
    List.tabulate(count)(c => Graph(es.getOrElse(c, Nil), ns(c)))
  }

  def isConnected: Boolean = disjoint.size == 1
}

/** An immutable graph. Equality is structural: the same node set and the same edge set. */
class Graph[+T] private[graph] (ns: List[Node[T]], es: List[Edge[T]]) extends GraphLike[T] {
  def nodes(): List[Node[T]] = ns
  def edges(): List[Edge[T]] = es

  /** The union of both graphs, with an edge from every sink of this graph to every source of the other. */
  def +>>[B >: T](other: Graph[B]): Graph[B] = {
    val links = for (s <- sinks; t <- other.sources) yield LinearGraphEdge[B](s.t, t.t)
    Graph(edges() ++ other.edges() ++ links, nodes() ++ other.nodes())
  }

  /** Some node on a directed cycle, or None for a DAG. */
  def findLoopNode(): Option[Node[T]] = {
    val sorted = topoSort().toSet
    // Every node Kahn's algorithm left out has a left-out parent, so walking up them must come round.
    nodes().find(!sorted(_)).map { start =>
      val seen = mutable.HashSet.empty[Any]
      var n = start
      while (seen.add(n)) n = parents(n).find(!sorted(_)).get
      n
    }
  }

  override def equals(o: Any): Boolean = o match {
    case g: Graph[_] => nodesSet() == g.nodesSet() && edgesSet() == g.edgesSet()
    case _ => false
  }
  override def hashCode: Int = (nodesSet(), edgesSet()).##
  override def toString: String = s"Graph(nodes = ${nodes().mkString(", ")}; edges = ${edges().mkString(", ")})"
}

object Graph {
  /** Nodes come from the edge endpoints only. */
  def apply[T](edges: List[Edge[T]]): Graph[T] = build(edges, Nil)
  /** The given nodes first, then the edge endpoints not among them. */
  def apply[T](edges: List[Edge[T]], nodes: List[Node[T]]): Graph[T] = build(edges, nodes)
  def apply[T, E <: Edge[T]](edges: Iterable[E], dummy: Unit = ()): Graph[T] = build(edges.toList, Nil)

  private def build[T](edges: List[Edge[T]], nodes: List[Node[T]]): Graph[T] = {
    val es = edges.distinct
    new Graph((nodes ++ es.flatMap(e => List(e.source, e.target))).distinct, es)
  }
}

object SingletonGraph {
  def apply[T](t: T): Graph[T] = Graph(Nil, List(Node(t)))
}

/** A chain ts(0) -> ts(1) -> ..., nodes in argument order. */
object GraphBuilder {
  def apply[T](ts: T*): Graph[T] =
    Graph(ts.zip(ts.drop(1)).map { case (a, b) => LinearGraphEdge(a, b) }.toList, ts.map(Node(_)).toList)
}
