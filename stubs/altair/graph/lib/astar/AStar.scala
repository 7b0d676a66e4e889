/*
 * Stand-in for the outside graph library's A* search (altair.graph.lib.astar.AStar), written from
 * its callers in the memory scheduler: MemoryGraphAstar and AstarMemoryScheduleRunner.
 */
package altair.graph.lib.astar

import scala.collection.mutable

object AStar {

  trait AStarGraph[N] {
    def source: N
    def target: N
    def expand(n: N): IndexedSeq[N]
    def isPivot(n: N): Boolean
    def weight(n: N): Int
  }

  /** The path cost of a child is accumulate(cost of its parent, weight(child)); the priority adds the estimate the same way. */
  case class AStarFunctions[N](accumulate: (Int, Int) => Int, ordering: Ordering[Int], estimate: N => Int)

  /**
   * Searches from graph.source to graph.target, lowest priority first; ties go to the deeper state,
   * then to the most recent one. States are deduplicated by equality. Returns the cost of the path and
   * the path itself, whose last element is the state reached, or None when the open set runs out or
   * halt() says stop.
   */
  def astar[N](graph: AStarGraph[N], halt: () => Boolean, fns: AStarFunctions[N]): Option[(Int, IndexedSeq[N])] = {
    case class Entry(state: N, cost: Int, priority: Int, depth: Int, order: Long, parent: Option[Entry])

    val queueOrdering: Ordering[Entry] = (x: Entry, y: Entry) => {
      val byPriority = fns.ordering.compare(y.priority, x.priority)
      if (byPriority != 0) byPriority
      else if (x.depth != y.depth) Integer.compare(x.depth, y.depth)
      else java.lang.Long.compare(x.order, y.order)
    }
    val open = mutable.PriorityQueue.empty[Entry](queueOrdering)
    val bestCost = mutable.HashMap.empty[N, Int]
    val closed = mutable.HashSet.empty[N]
    var counter = 0L

    def push(state: N, cost: Int, depth: Int, parent: Option[Entry]): Unit = {
      bestCost(state) = cost
      counter += 1
      open.enqueue(Entry(state, cost, fns.accumulate(cost, fns.estimate(state)), depth, counter, parent))
    }

    def path(entry: Entry): IndexedSeq[N] =
      Iterator.iterate(Option(entry))(_.flatMap(_.parent)).takeWhile(_.isDefined).map(_.get.state).toIndexedSeq.reverse

    push(graph.source, graph.weight(graph.source), 0, None)
    while (!halt() && open.nonEmpty) {
      val entry = open.dequeue()
      if (!closed(entry.state) && bestCost.get(entry.state).contains(entry.cost)) {
        if (entry.state == graph.target) return Some((entry.cost, path(entry)))
        closed += entry.state
        graph.expand(entry.state).foreach { child =>
          val cost = fns.accumulate(entry.cost, graph.weight(child))
          if (!closed(child) && bestCost.get(child).forall(fns.ordering.lt(cost, _)))
            push(child, cost, entry.depth + 1, Some(entry))
        }
      }
    }
    None
  }
}
