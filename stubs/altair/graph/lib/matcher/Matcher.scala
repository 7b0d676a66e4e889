/*
 * Stand-in for the outside graph library's node matchers (altair.graph.lib.matcher), written from
 * the project's callers (the patterns of the graph replacers).
 */
package altair.graph.lib.matcher

import scala.reflect.TypeTest

/** Tells whether a host node's payload fits a pattern node. */
trait Matcher[T] {
  def matches[B <: T](m: B): Boolean

  def or(other: Matcher[T]): Matcher[T] = {
    val self = this
    new Matcher[T] {
      override def matches[B <: T](m: B): Boolean = self.matches(m) || other.matches(m)
    }
  }
}

/** Matches the payloads that are a U, intersection types tested part by part. */
class TypeMatcher[T, U <: T]()(implicit test: TypeTest[T, U]) extends Matcher[T] {
  override def matches[B <: T](m: B): Boolean = test.unapply(m).isDefined
}
