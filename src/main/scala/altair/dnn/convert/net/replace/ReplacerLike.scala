/*
 * Declares an empty marker trait with no members.
 */
package altair.dnn.convert.net.replace

trait ReplacerLike
