/*
 * Searches for a low-memory operation schedule by bisecting a memory bound and running A* over
 * cuts of a memory graph at each midpoint. The runner holds the listeners and an iteration counter
 * that all its runs share. Each run builds a helper that computes the starting bounds, builds the
 * A* graph and recurses until the bounds close or the iteration limit is hit.
 */
package altair.dnn.convert.memorymanager.schedule

import altair.graph.lib.astar.AStar
import altair.graph.lib.astar.AStar.AStarFunctions

import scala.annotation.tailrec

case object AstarResult {

  def apply[A, B <: MemoryElement](top: Option[(Int, IndexedSeq[Cut[A, B]])]): Option[AstarResult[A, B]] = top match {
    // The schedule is read only from the last cut's operationsOrder, reversed.
    case Some((size: Int, cuts)) => Some(AstarResult[A, B](size, Option(cuts.last.operationsOrder.map(n => n.t).reverse)))
    case None => Option.empty[AstarResult[A, B]]
  }

}

case class AstarResult[A, B <: MemoryElement](size: Int, schedule: Option[List[A]])

case class AstarMemoryScheduleRunner() {

  var listeners: List[AstarListener] = List.empty
  /**
   * Counts bisection steps and is never reset, so a later run continues from the earlier count.
   */
  var iteration = 0

  private def notifyStart(): Unit =
    listeners.foreach(listener => listener.handleAstarEvent(AstarStarted()))

  private def notifyEnd(): Unit =
    listeners.foreach(listener => listener.handleAstarEvent(AstarStopped()))

  private def notifyIteration(i: Int): Unit =
    listeners.foreach(listener => listener.handleAstarEvent(AstarIteration(i)))

  def addListener(listener: AstarListener): Unit = {
    // Prepends, so the newest listener is notified first.
    listeners = listener::listeners
  }

  def run[A, B <: MemoryElement](
                                  memoryGraph: MemoryGraph[A, B], aGen: Generator[A], bGen: Generator[B], iterationLimit: Int,
                                  stepsLimit: Int, epsilon: Double = 0
                                ): AstarResult[A, B] = {
    AstarMemoryScheduleRunnerHelper(memoryGraph, aGen, bGen, iterationLimit, stepsLimit, epsilon).result
  }

  case class AstarMemoryScheduleRunnerHelper[A, B <: MemoryElement](
                                                                     memoryGraph: MemoryGraph[A, B], aGen: Generator[A], bGen: Generator[B], iterationLimit: Int,
                                                                     stepsLimit: Int, epsilon: Double) {

    /**
     * True once the expansions since the last reset reach stepsLimit.
     */
    def halt(): Boolean = astarGraph.getExpansionCounter >= stepsLimit

    val initialLowerBound: Int = memoryGraph.memoryLowerBoundForSingleOperator

    /**
     * For example, B sizes 10 and 20 with lower bound 15 give 2 * 30 - 15 = 45.
     */
    val initialUpperBound: Int = memoryGraph.nodesB.map(node => node.t.size).sum * 2 - initialLowerBound

    val astarGraph = new MemoryGraphAstar[A, B](memoryGraph, aGen, bGen, listeners)

    def result: AstarResult[A, B] = {
      notifyStart()
      // The size 0 result with no schedule is returned if no search succeeds.
      val res = runnerRec(initialLowerBound, initialUpperBound, AstarResult[A, B](0, Option.empty[List[A]]))
      notifyEnd()
      res
    }

    // Bisects the memory bound: a found schedule lowers the upper bound, a failed search raises the lower bound
    @tailrec
    final def runnerRec(lowerBound: Int, upperBound: Int, lastResult: AstarResult[A, B]): AstarResult[A, B] = {
      if (iteration >= iterationLimit)
        lastResult
      else {
        notifyIteration(iteration)
        // Resetting makes stepsLimit apply to each search on its own.
        astarGraph.resetExpansionCounter
        // For example, bounds 15 and 45 give 30, which A* uses as a constant heuristic.
        val estimate = (upperBound + lowerBound) / 2
        val resultOption: Option[AstarResult[A, B]] = AstarResult(
          AStar.astar[Cut[A, B]](
            astarGraph, () => halt(), AStarFunctions[Cut[A, B]](astarGraph.memAstarAccumulate, astarGraph.memAstarOrdering, cut => estimate)
          )
        )
        resultOption match {
          case Some(result) =>
            // For example, a schedule of size 25 under estimate 30 makes 25 the new upper bound.
            val nextUpperBound = math.min(result.size, estimate)
            // Lower bound 20 with epsilon 0.25 gives 25, which is not above 25, so the search goes
            // on.
            if ((lowerBound >= nextUpperBound) || lowerBound * (1 + epsilon) > nextUpperBound)
              result
            else {
              iteration += 1
              runnerRec(
                lowerBound, nextUpperBound, result
              )
            }
          case None =>
            iteration += 1
            // On failure the midpoint becomes the lower bound and the previous result is kept.
            runnerRec(estimate, upperBound, lastResult)
        }
      }
    }
  }

}
