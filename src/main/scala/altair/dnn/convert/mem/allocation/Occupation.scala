/*
 * Tracks which cells each instance holds, without mutation: inserting returns a new Occupation in
 * which only the target instance's InstanceOccupation gains the segment.
 */
package altair.dnn.convert.mem.allocation

class Occupation(val instances: Map[Int, InstanceOccupation]) {

  def insert(segment: Segment, location: Location): Occupation = {
    val instance = location.instance
    // An instance seen for the first time gets an empty occupation, so the map below finds it and
    // inserts into it.
    val updatedInstances =
      if (instances contains instance) {
        instances
      } else {
        instances + (instance -> InstanceOccupation.empty)
      }
    new Occupation(updatedInstances.map({ case (ind, instanceOccupation) =>
      val insertedInstance =
        if (ind == instance) {
          instanceOccupation.insert(segment, location)
        } else {
          instanceOccupation
        }
      ind -> insertedInstance
    }))
  }
}

object Occupation {
  val empty = new Occupation(Map())
}
