package altair.dnn.convert.memorymanager.schedule

import altair.dnn.convert.mem.scheduling.TensorMemoryElement
import altair.dnn.convert.memorymanager.bpgraph.{EdgeAb, EdgeBa, NodeA, NodeB}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AstarMemoryScheduleRunnerTest {
  private val genA = new Generator[String] { def gen(i: Int) = s"dummy$i" }
  private val genB = new Generator[TensorMemoryElement] { def gen(i: Int) = TensorMemoryElement(0, i) }

  // in -> t1(1) -> a -> t2(10) -> a2 -> t4(1) \
  //            \-> b -> t3(10) -> b2 -> t5(1) --> c -> t6(1) -> out
  // Finishing one branch before starting the other peaks at 12; running a and b together needs 21.
  private def branchGraph: MemoryGraph[String, TensorMemoryElement] = {
    val ops = Seq("in", "a", "a2", "b", "b2", "c", "out").map(o => o -> NodeA(o)).toMap
    val sizes = Seq(1, 10, 10, 1, 1, 1)
    val t = sizes.zipWithIndex.map { case (s, i) => NodeB(TensorMemoryElement(s, i + 1)) }
    val produces = Seq("in" -> 0, "a" -> 1, "b" -> 2, "a2" -> 3, "b2" -> 4, "c" -> 5)
    val consumes = Seq(0 -> "a", 0 -> "b", 1 -> "a2", 2 -> "b2", 3 -> "c", 4 -> "c", 5 -> "out")
    new MemoryGraph[String, TensorMemoryElement](
      produces.map { case (o, i) => EdgeAb(ops(o), t(i)) }.toIndexedSeq,
      consumes.map { case (i, o) => EdgeBa(t(i), ops(o)) }.toIndexedSeq)
  }

  @Test def findsTheScheduleWithTheLowestPeakMemory(): Unit = {
    val result = AstarMemoryScheduleRunner().run(branchGraph, genA, genB, iterationLimit = 20, stepsLimit = 1000)
    assertEquals(12, result.size)
    val order = result.schedule.get.filterNot(_.startsWith("dummy"))
    assertEquals(List("in", "a", "b", "a2", "b2", "c", "out").sorted, order.sorted)
    val pos = order.zipWithIndex.toMap
    // One branch is finished before the other one starts, and every op runs after its producers.
    assertTrue(pos("a2") < pos("b") || pos("b2") < pos("a"))
    assertTrue(pos("in") < pos("a") && pos("a") < pos("a2") && pos("b") < pos("b2") && pos("a2") < pos("c") && pos("b2") < pos("c") && pos("c") < pos("out"))
  }

  @Test def noIterationsGiveNoSchedule(): Unit = {
    val result = AstarMemoryScheduleRunner().run(branchGraph, genA, genB, iterationLimit = 0, stepsLimit = 1000)
    assertEquals(AstarResult[String, TensorMemoryElement](0, None), result)
  }
}
