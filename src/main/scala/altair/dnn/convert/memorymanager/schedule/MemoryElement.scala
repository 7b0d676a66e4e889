/*
 * Sized element whose id is a random UUID string, fixed once per instance.
 */
package altair.dnn.convert.memorymanager.schedule

trait MemoryElement {
  val id: String = java.util.UUID.randomUUID.toString
  def size: Int
}
