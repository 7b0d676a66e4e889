/*
 * Holds an immutable allocation state: where each segment sits, the resulting occupation, the
 * illegal locations tracked per segment, and the set of placed segments. Each insert builds and
 * returns a new Assignment and leaves the receiver unchanged. segmentsMap must contain every
 * segment id keyed in illegalLocations and every placed segment named by the inserted segment's
 * constraints, or the Map lookups throw.
 */
package altair.dnn.convert.mem.allocation

class Assignment(
    val locations: Map[String, Location],
    val occupation: Occupation,
    val illegalLocations: Map[String, IllegalLocations],
    val segments: Set[Segment]
) {

  // Places the segment at the given location and updates the illegal
  // locations of every known segment accordingly.
  def insert(
      segment: Segment,
      location: Location,
      segmentsMap: Map[String, Segment]
  ): Assignment = {
    val segmentId: String = segment.id

    val newLocations = locations + (segmentId -> location)
    val newOccupation = occupation.insert(segment, location)
    val updatedIllegalLocations = {
      // An existing entry is kept as it is; otherwise a fresh entry is folded from the constraints
      // whose segment is already placed, using the locations and occupation from before this
      // insertion.
      if (illegalLocations contains segmentId) {
        illegalLocations
      } else {
        val insertedSegmentIllegalLocations =
          segment.constraints
            .filter { c: Constraint => locations contains c.segment }
            .foldLeft(
              IllegalLocations.empty
            )((accIllegalLocations, c: Constraint) =>
              accIllegalLocations.updateAfterInsertion(
                segment,
                segmentsMap(c.segment),
                locations(c.segment),
                locations,
                occupation
              )
            )
        illegalLocations + (segmentId -> insertedSegmentIllegalLocations)
      }
    }

    // Every tracked segment, including the one just inserted, then has its illegal locations
    // refreshed against the new placement and the updated occupation.
    val newIllegalLocations = updatedIllegalLocations map {
      case (segmentId, segmentLocations) => {
        segmentId ->
          segmentLocations.updateAfterInsertion(
            segmentsMap(segmentId),
            segment,
            location,
            newLocations,
            newOccupation
          )
      }
    }

    new Assignment(
      newLocations,
      newOccupation,
      newIllegalLocations,
      this.segments ++ Set(segment)
    )
  }

}

object Assignment {

  def empty: Assignment = new Assignment(
    Map[String, Location](),
    Occupation.empty,
    Map[String, IllegalLocations](),
    Set[Segment]()
  )
}
