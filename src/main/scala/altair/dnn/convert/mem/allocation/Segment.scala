/*
 * A segment with an id and a size; its constraints are grouped by their segment field for lookup.
 */
package altair.dnn.convert.mem.allocation

class Segment(val id: String, val size: Int, val constraints: List[Constraint]) {
  private val constraintsMap = constraints.groupBy(_.segment)

  /**
   * Ids with no constraints give an empty list.
   */
  def getSegmentConstraints(segmentId: String): List[Constraint] = {
    if (constraintsMap.contains(segmentId)) {
      constraintsMap(segmentId)
    } else {
      List()
    }
  }

  override val toString: String = id.toString
}
