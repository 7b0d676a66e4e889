/*
 * Stand-in for the outside uni extensions library (uni_extensions.common): the meaning of each axis
 * of a tensor, written from the converter's callers.
 */
package uni_extensions.common

import scala.jdk.CollectionConverters._

sealed abstract class FeSemantic

object FeSemantic {
  case object AMBIGUOUS extends FeSemantic
  case object CHANNELS extends FeSemantic
  case object IN_CHANNELS extends FeSemantic
  case object OUT_CHANNELS extends FeSemantic
  case object HEIGHT extends FeSemantic
  case object WIDTH extends FeSemantic

  /** An ordered list of per-axis semantics with content equality. */
  final class Semantics(axes: java.util.List[FeSemantic]) {
    private val list: IndexedSeq[FeSemantic] = axes.asScala.toIndexedSeq

    def size: Int = list.size
    def isEmpty: Boolean = list.isEmpty
    def apply(i: Int): FeSemantic = list(i)
    def indexOf(s: FeSemantic): Int = list.indexOf(s)
    def map[R](f: FeSemantic => R): java.util.List[R] = list.map(f).asJava

    override def equals(o: Any): Boolean = o match {
      case s: Semantics => s.list == list
      case _ => false
    }
    override def hashCode: Int = list.hashCode
    override def toString: String = list.mkString("Semantics(", ", ", ")")
  }

  object Semantics {
    def of(axes: FeSemantic*): Semantics = new Semantics(axes.asJava)
  }

  val NoSemantics: Semantics = Semantics.of()
}
