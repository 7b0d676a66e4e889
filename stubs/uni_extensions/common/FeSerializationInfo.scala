/*
 * Stand-in for the outside uni extensions library (uni_extensions.common): how a tensor is
 * serialized for the front end, written from the converter's callers. The callers only pass it
 * through, compare it and test it for emptiness.
 */
package uni_extensions.common

final case class FeSerializationInfo(format: String) {
  def isEmpty: Boolean = format.isEmpty
}

object FeSerializationInfo {
  val empty: FeSerializationInfo = FeSerializationInfo("")
}
