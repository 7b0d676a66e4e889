/*
 * Names a placement: an instance number plus an offset inside it.
 */
package altair.dnn.convert.mem.allocation

case class Location(instance: Int, offset: Int) {
  override val toString: String = s"($instance,$offset)"
}
