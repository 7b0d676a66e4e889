/*
 * Stand-in for the outside pipeline host library (package task): the input network's address,
 * written from main/ScalaTaskConvertNetConfig.scala and the config that reads it.
 */
package task

/** A model file path, optionally followed by "#N" naming graph N in that file (graph 0 without it). */
class NetworkUri(uri: String) {
  private val hash = uri.lastIndexOf('#')
  val path: String = if (hash < 0) uri else uri.substring(0, hash)
  val graphIndex: Int = if (hash < 0) 0 else uri.substring(hash + 1).toInt
}
