package altair.dnn.convert.mem.allocation

import altair.dnn.convert.mem.scheduling.TensorMemoryElement
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.google.common.collect.BoundType
import scala.jdk.CollectionConverters._
import scala.util.Random

class SegmentAssignerTest {
  // Each segment must keep clear of the whole of every segment it is constrained against.
  private def segment(id: String, size: Int, apart: (String, Int)*) =
    NamedSegment(TensorMemoryElement(size, id.hashCode), id, size, apart.map { case (o, s) => OverlapConstraint(o, Section(0, s)) }.toList)

  private val s1 = segment("s1", 10, "s2" -> 6, "s3" -> 3)
  private val s2 = segment("s2", 6, "s1" -> 10, "s3" -> 3)
  private val s3 = segment("s3", 3, "s1" -> 10, "s2" -> 6)
  private val free = segment("free", 4)
  private val assigner = SegmentAssigner(List(s1, s2, s3, free), new Random(7), 0)

  @Test def constrainedSegmentsGetTheLowestOffsetsThatKeepThemApart(): Unit = {
    val assignment = assigner.assignSegmentsByOrder(List(s1, s2, s3, free))
    assertEquals(Map("s1" -> Location(0, 0), "s2" -> Location(0, 10), "s3" -> Location(0, 16), "free" -> Location(0, 0)), assignment.locations)
    // s2 may not start anywhere inside s1, and SegmentedRange keeps those cells as one range.
    val illegalForS2 = assignment.illegalLocations("s2").locationsPerInstance(0)
    assertTrue((0 to 9).forall(illegalForS2.contains))
    assertFalse(illegalForS2.contains(10))
  }

  @Test def anInitialAssignmentIsKept(): Unit = {
    val initial = assigner.assignSegmentsByOrder(List(s2))
    val assignment = assigner.createAssignment(List(s1, s3), initialAssignment = initial)
    assertEquals(Location(0, 0), assignment.locations("s2"))
    val placed = Seq(s1, s2, s3).map(s => (assignment.locations(s.id).offset, s.size)).sortBy(_._1)
    placed.zip(placed.tail).foreach { case ((o1, l1), (o2, _)) => assertTrue(o1 + l1 <= o2) }
  }

  // A segment that starts before a placed section but reaches into it may not start there.
  @Test def aSegmentKeepsItsWholeExtentClearOfAPlacedSection(): Unit = {
    val placed = segment("placed", 10)
    val big = NamedSegment(TensorMemoryElement(6, 6), "big", 6, List(OverlapConstraint("placed", Section(4, 2))))
    val assignment = SegmentAssigner(List(placed, big), new Random(7), 0).assignSegmentsByOrder(List(placed, big))
    assertEquals(Location(0, 6), assignment.locations("big"))
    val illegalForBig = assignment.illegalLocations("big").locationsPerInstance(0)
    assertTrue((0 to 5).forall(illegalForBig.contains))
    assertFalse(illegalForBig.contains(6))
  }

  @Test def segmentedRangeRules(): Unit = {
    assertTrue(SegmentedRange.all().contains(-5))
    // A repeated value stays in its run, so the set equals the one without the repeat.
    val repeated = SegmentedRange.encloseAll(Seq(1, 2, 2, 3).map(Int.box).asJava)
    assertEquals(SegmentedRange.range(1, BoundType.CLOSED, 3, BoundType.CLOSED), repeated)
    // Equal sets hash alike.
    assertEquals(repeated.hashCode, SegmentedRange.encloseAll(Seq(3, 1, 2).map(Int.box).asJava).hashCode)
  }
}
