/*
 * Schedules the operations of a bipartite graph of operations (NodeA) and memory elements (NodeB)
 * and reports the peak total size of live memory elements for that order. Construction checks that
 * every source and sink is an operation and that the graph is weakly connected. Both heuristics
 * share one greedy step: choose a ready operation, append it and its outputs to the schedule, add
 * its outputs to the live memory front, record the live size, then drop elements no longer needed.
 * The two variants differ only in how they score candidate operations.
 */
package altair.dnn.convert.memorymanager.schedule

import altair.dnn.convert.memorymanager.bpgraph._

import scala.annotation.tailrec

class MemoryGraph[A, B <: MemoryElement](edgesAb: IndexedSeq[EdgeAb[A, B]], edgesBa: IndexedSeq[EdgeBa[A, B]])
    extends BpGraph[A, B](edgesAb, edgesBa) {
  require(sources.forall(_.isInstanceOf[NodeA[A]]), "BaseGraph source must be an operation")

  require(
    sinks.forall(_.isInstanceOf[NodeA[A]]),
    s"BaseGraph sink must be an operation: ${sinks.collect { case n: NodeB[B] => n }}"
  )

  // Check if graph is a single weakly connected component
  require(
    isConnected,
    s"BaseGraph is not connected\nedgesAb:${edgesAb.toString()}\nedgesBa:${edgesBa.toString()}"
  )

  /**
   * For each operation, sums the sizes of its distinct inputs and outputs, which must all be live
   * while it runs, and keeps the largest: an operation with inputs of size 4 and 3 and an output
   * of size 5 gives 12.
   */
  val memoryLowerBoundForSingleOperator: Int = {
    val neighborsSequences =
      nodesA.map(node => (parents(node) ++ children(node)).distinct)

    val sum = neighborsSequences
      .map(neighbors => neighbors.map(neighbor => neighbor.t.size).sum)

    sum.max
  }

  val sourcesA: IndexedSeq[NodeA[A]] = nodesA.filter(parents(_).isEmpty) // Starting points of our graph
  val sinksA: IndexedSeq[NodeA[A]] = nodesA.filter(children(_).isEmpty) // Ending points of our graph

  @tailrec
  private def recMinimumScheduleHeuristic(
      opFront: IndexedSeq[NodeA[A]],
      memFront: NodesB[B],
      maxMemoryRequirement: Int,
      schedule: IndexedSeq[BpNode]
  ): (IndexedSeq[BpNode], Int) = {
    // An operation is ready when all its inputs are in the enclosing memFront. Its score is its
    // output size minus the size of live elements whose consumers all still wait in the front. The
    // lowest score wins.
    def chooseAdvancement(
        opFront: IndexedSeq[NodeA[A]],
        memory: NodesB[B]
    ): NodeA[A] = {
      val filteredFront =
        opFront.filter(parents(_).forall(memFront.contains(_)))

      //TODO
      // handle case when filteredFront is empty
      val advancementOptions = filteredFront
        .map(children(_))
        .map(
          _.map(
            _.t.size
          ).sum - memFront.filter(children(_).forall(opFront.contains(_))).map(_.t.size).sum
        )
      // Tuples compare score first, then index, so ties go to the earliest candidate: scores (5,
      // 2, 2) pick index 1.
      val chosenIndex = advancementOptions.zipWithIndex.min._2
      filteredFront(chosenIndex)
    }

    // The recursion ends once no operation is waiting and returns the schedule with its peak.
    if (opFront.isEmpty) {
      (schedule, maxMemoryRequirement)
    } else {
      val advancementNode = chooseAdvancement(opFront, memFront)
      val newSchedule = schedule ++ IndexedSeq(advancementNode) ++ children(advancementNode)
      val currentMemoryFront = (memFront ++ children(advancementNode)).distinct
      // Measured before anything is freed, so the peak counts the chosen operation's inputs and
      // outputs together.
      val currentMemoryRequirement = currentMemoryFront.map(_.t.size).sum
      val newOpFront =
        (opFront.diff(IndexedSeq(advancementNode)) ++ children(advancementNode).flatMap(children(_))).distinct
      // An element is freed when every output of its consumers is already live and none of its
      // consumers is still waiting.
      val newMemoryFront = currentMemoryFront.filterNot(x =>
        children(x)
          .flatMap(children(_))
          .forall(a => currentMemoryFront.contains(a)) && children(x).forall(!newOpFront.contains(_))
      )
      recMinimumScheduleHeuristic(
        newOpFront,
        newMemoryFront,
        Math.max(maxMemoryRequirement, currentMemoryRequirement),
        newSchedule
      )
    }
  }

  /**
   * Sources narrowed to operations; the constructor check guarantees every source qualifies.
   */
  lazy val opFront: IndexedSeq[NodeA[A]] = sources.flatMap { case n: NodeA[A] => Some(n) case _ => None }

  /**
   * Starts with no live memory and a peak of 0.
   */
  lazy val minimumMemoryScheduleHeuristic: (IndexedSeq[BpNode], Int) = recMinimumScheduleHeuristic(
    opFront = opFront,
    memFront = IndexedSeq.empty,
    maxMemoryRequirement = 0,
    schedule = IndexedSeq.empty
  )

  @tailrec
  private def recMinimumScheduleHeuristic2(
      opFront: IndexedSeq[NodeA[A]],
      memFront: NodesB[B],
      maxMemoryRequirement: Int,
      schedule: IndexedSeq[BpNode]
  ): (IndexedSeq[BpNode], Int) = {
    def chooseAdvancement(
        opFront: IndexedSeq[NodeA[A]],
        memory: NodesB[B]
    ): NodeA[A] = {

      val filteredFront =
        opFront.filter(parents(_).forall(memFront.contains(_)))

      // Score each candidate by the memory balance of the step that would follow it
      val nextStepsMemoryReqSum = filteredFront.map(operation => {
        // Lookahead state for one candidate, built like the real step but without distinct. It
        // frees elements using only the outputs-live condition.
        val currentMemoryFront = (memFront ++ children(operation))
        val newMemoryFront = currentMemoryFront.filterNot(x =>
          children(x)
            .flatMap(children(_))
            .forall(a => currentMemoryFront.contains(a))
        )

        val newOpFront =
          (opFront.diff(IndexedSeq(operation)) ++ children(operation).flatMap(children(_))).distinct

        // Scores each operation that would be ready afterwards, then sums those scores as the
        // candidate's value.
        val newFilteredFront =
          newOpFront.filter(parents(_).forall(newMemoryFront.contains(_)))

        newFilteredFront
          .map(children(_))
          .map(
            _.map(
              _.t.size
            ).sum - newMemoryFront.filter(children(_).forall(newOpFront.contains(_))).map(_.t.size).sum
          )
          .sum
      })

      // With no ready candidate, the first operation in the front is returned unchecked.
      if (nextStepsMemoryReqSum.isEmpty) {
        return opFront.head
      }

      val chosenIndex = nextStepsMemoryReqSum.zipWithIndex.min._2
      filteredFront(chosenIndex)

    }

    if (opFront.isEmpty) {
      (schedule, maxMemoryRequirement)
    } else {
      val advancementNode = chooseAdvancement(opFront, memFront)
      val newSchedule = schedule ++ IndexedSeq(advancementNode) ++ children(advancementNode)
      val currentMemoryFront = (memFront ++ children(advancementNode)).distinct
      val currentMemoryRequirement = currentMemoryFront.map(_.t.size).sum
      val newOpFront =
        (opFront.diff(IndexedSeq(advancementNode)) ++ children(advancementNode).flatMap(children(_))).distinct
      val newMemoryFront = currentMemoryFront.filterNot(x =>
        children(x)
          .flatMap(children(_))
          .forall(a => currentMemoryFront.contains(a)) && children(x).forall(!newOpFront.contains(_))
      )
      // Advances exactly as the first heuristic does; only the choice of operation differs.
      recMinimumScheduleHeuristic2(
        newOpFront,
        newMemoryFront,
        Math.max(maxMemoryRequirement, currentMemoryRequirement),
        newSchedule
      )
    }
  }

  /**
   * Same initial state as the first heuristic, so the two results can be compared directly.
   */
  lazy val minimumMemoryScheduleHeuristic2: (IndexedSeq[BpNode], Int) = recMinimumScheduleHeuristic2(
    opFront = opFront,
    memFront = IndexedSeq.empty,
    maxMemoryRequirement = 0,
    schedule = IndexedSeq.empty
  )

}
