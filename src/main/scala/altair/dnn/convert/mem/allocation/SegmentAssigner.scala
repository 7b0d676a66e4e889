package altair.dnn.convert.mem.allocation

import scala.annotation.tailrec
import scala.util.Random

case class SegmentAssigner(segments: List[NamedSegment], random: Random, instanceSize: Int) {
  /**
   * With duplicate ids, `toMap` keeps the last segment.
   */
  private lazy val segmentsMap = segments.map(s => (s.id, s)).toMap

  /**
   * Creates Assignment instance from a list of segments (without a locations). Random algorithm sort
   * the segments, place each segment in the first legal offset (in an exists location/instance)
   * 
   */
  def createAssignment(segments: List[Segment], initialSegments: List[Segment] = List.empty[Segment], initialAssignment: Assignment = Assignment.empty): Assignment = {
    /* Create permutation for the allocation */
    val segmentsPermutation: List[Segment] = shuffle(initialSegments) ++ shuffle(segments)

    /* Allocate segments */
    assignSegmentsByOrder(segmentsPermutation, initialAssignment)
  }

  @tailrec
  private def shuffle(segments: List[Segment], perm: List[Segment] = Nil): List[Segment] = {
    if (segments.isEmpty) perm
    else {
      val index = random.nextInt(segments.size)
      // The picked element is removed, so each remaining segment is chosen with equal chance.
      shuffle(segments.take(index) ++ segments.drop(index + 1), perm :+ segments(index))
    }
  }

  /**
   * for a given location we would like to find the minimal legal offset, we iterate over the instance segments.
   * For each segment, if there is a constraint between the new segment and this existing segment
   * we change the new segment offset to be the maximum between the current and the offset after the existing segment.
   */
  def getMinimalLegalOffset(constraints: List[OverlapConstraint], assignment: Assignment, size: Int): Int = {
    def overlaps(addr: Int, c: OverlapConstraint): Boolean = {
      // The new segment's cells [addr, addr + size) are tested against each placed section, as
      // half-open ranges.
      addr + size > assignment.locations(c.segment).offset + c.segmentSection.offset &&
        addr < assignment.locations(c.segment).offset + c.segmentSection.offset + c.segmentSection.length
    }

    def getMinimalLegalOffsetRec(addr: Int): Int = {
      constraints.find(c => overlaps(addr, c)) match {
        case None    => addr
        case Some(c) => getMinimalLegalOffsetRec(assignment.locations(c.segment).offset + c.segmentSection.offset + c.segmentSection.length)
      }
    }

    // Each step jumps to the end of a section that the segment at the current start address
    // overlaps, which lies past that address, so the address strictly grows and the loop ends. For
    // example, sections [0,4) and [4,10) give 0, then 4, then 10.
    getMinimalLegalOffsetRec(0)
  }

  def assignSegmentsByOrder(segmentsOrder: List[Segment], initialAssignment: Assignment = Assignment.empty): Assignment = {

    def getLegalLocation(segment: Segment, assignment: Assignment): Option[(Int, Int)] = {
      // Every segment goes into instance 0.
      val instance = 0

      // Constraints on segments not yet in the assignment are dropped, so the `locations` lookup
      // cannot miss.
      val instConstraints = segment.constraints
        .collect { case c: OverlapConstraint => c }
        .filter(c => assignment.locations.contains(c.segment) && assignment.locations(c.segment).instance == instance)
      val offset = getMinimalLegalOffset(instConstraints, assignment, segment.size)

      Some((instance, offset))
    }

    (segmentsOrder foldLeft initialAssignment) {
      // For each segment in order
      case (assignment, segment) =>
        // We find the first legal placement for this segment
        getLegalLocation(segment, assignment) match {
          case None => throw new Exception("Cannot allocate " + segment.id + ". (SegmentAssigner)")
          case Some((instance, offset)) => {
            // Insert the segment to the assignment
            assignment.insert(segment, Location(instance, offset), segmentsMap)
          }
        }
    }
  }

}
