package altair.dnn.convert.mem.allocation

import scala.math.max

/**
 * Maps each occupied address to the ids of every segment on it, so overlapping segments share a
 * cell instead of replacing each other.
 */
class InstanceOccupation(
    val segments: Set[String],
    val cells: Map[Int, Set[String]],
    val maxCell: Int
) {
  def insert(segment: Segment, location: Location): InstanceOccupation = {
    val segmentId = segment.id
    val startAddr = location.offset
    // The end is inclusive: size 4 at offset 10 covers addresses 10 to 13.
    val endAddr = startAddr + segment.size - 1

    // Add the segment to cells that are already occupied within its range
    val updatesCells = cells.map(cell =>
      if (cell._1 >= startAddr && cell._1 <= endAddr) { cell._1 -> (cell._2 + segmentId) }
      else { cell }
    )

    // Create cells for addresses in the range that were not occupied yet
    val newCells = (startAddr to endAddr)
      .map(addr => {
        if (cells contains addr) {
          None
        } else {
          Some(addr -> Set(segmentId))
        }
      })
      .flatten
      .toMap

    // maxCell starts at 0 when empty.
    val newMaxCell = max(maxCell, endAddr)
    new InstanceOccupation(segments + segmentId, updatesCells ++ newCells, newMaxCell)
  }
}

object InstanceOccupation {
  val empty = new InstanceOccupation(Set(), Map(), 0)
}
