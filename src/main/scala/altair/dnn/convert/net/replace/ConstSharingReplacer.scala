/*
 * Declares an empty case class with no fields or methods.
 */
package altair.dnn.convert.net.replace

case class ConstSharingReplacer()
