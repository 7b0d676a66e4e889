/*
 * Holds two Int values, offset and length, as an immutable case class compared by value.
 */
package altair.dnn.convert.mem.allocation

case class Section(offset: Int, length: Int)
