/*
 * Tracks, per instance, the addresses at which a segment still waiting for placement may not start
 * because of overlap constraints with segments already placed. updateAfterInsertion never mutates
 * the object; it returns a new one with the same instances and an enlarged range for the instance
 * of the latest placement. Each call checks only a window of start addresses around the new
 * placement, skipping cells that are already blocked.
 */
package altair.dnn.convert.mem.allocation

import scala.jdk.CollectionConverters._;

object IllegalLocations {

  /**
   * No instances and no blocked cells.
   */
  def empty: IllegalLocations = new IllegalLocations(SegmentedRange.none(), Map.empty)

}

class IllegalLocations(val instances: SegmentedRange, val locationsPerInstance: Map[Int, SegmentedRange]) {

  /**
   * This is true only on the same instance, when [addr, addr + size) meets [opponent + offset,
   * opponent + offset + length). For example, opponent 10, offset 2, length 4 and size 3 give
   * 10..15.
   */
  private def conflicts(instance: Int, addr: Int, size: Int, opponentLocation: Location, constraint: OverlapConstraint): Boolean = {
    if(instance != opponentLocation.instance){
      return false;
    }
    val opponentAddr: Int = opponentLocation.offset;
    val offset = constraint.segmentSection.offset;
    val length = constraint.segmentSection.length;
    return (addr < opponentAddr + offset + length) && (addr + size > opponentAddr + offset);
  }

  /**
   * segment is the one still to be placed and insertedSegment the one just placed at location.
   * Constraints of any kind other than overlap are ignored.
   */
  def updateAfterInsertion(segment: Segment, insertedSegment: Segment, location: Location, locations: Map[String, Location], occupation: Occupation): IllegalLocations = {
    val relevantConstraints = segment.getSegmentConstraints(insertedSegment.id)
    if (relevantConstraints.size == 0) {
      return this
    }
    val overlapConstraints = relevantConstraints.
      filter(p => p match {
        case _: OverlapConstraint => true
        case _ => false
      }).
      map(c => c.asInstanceOf[OverlapConstraint]);
    val newInstance: Int = location.instance
    val alreadyIllegalCells: SegmentedRange = {
      if (locationsPerInstance.contains(newInstance)) {
        locationsPerInstance(newInstance)
      } else {
        SegmentedRange.none()
      }
    }
    // The window covers every start from which segment could reach the new placement. For offset
    // 10, segment size 3 and inserted size 4, it is 8..13, clamped so it never goes below 0.
    val newStartAddr: Int = Math.max(0, location.offset - (segment.size - 1))
    val newEndAddr: Int = location.offset + insertedSegment.size - 1;
    val potentialAddressesToAdd = (newStartAddr to newEndAddr).
      filterNot(value => alreadyIllegalCells.contains(value))
    val cellsSetToAdd = overlapConstraints.foldLeft[Set[Int]](Set.empty[Int])(
      (set, constraint) => set ++ potentialAddressesToAdd.
        filter(addr => conflicts(newInstance, addr, segment.size, locations(constraint.segment), constraint)))
    val cellsToAdd = SegmentedRange.encloseAll((cellsSetToAdd.map(Int.box(_)).asJava))
    val updateLocations = locationsPerInstance.map(tuple => {
      val (instance, cells) = tuple;
      if (instance == newInstance) {
        (instance, cells.span(cellsToAdd))
      } else {
        tuple
      }
    })
    // An instance with no entry yet gets one only when there is something to block.
    val newLocations =
      if ((!updateLocations.contains(newInstance)) && (!cellsToAdd.isEmpty)) {
        updateLocations + (newInstance -> cellsToAdd)
      } else {
        updateLocations
      }
    return new IllegalLocations(instances, newLocations);
  }

  /**
   * Computed once, at construction.
   */
  override val toString: String = {
    "INSTACE: " + instances + " ; OVERLAP: " + locationsPerInstance.map(l => l._1 + " -> " + l._2).mkString(" , ")
  }

}
