package altair.dnn.convert.net.matchers

import altair.dnn.common.model.layers.{Layer, Placeholder}
import altair.graph.lib.matcher.Matcher

/**
 * Matches the graph inputs, i.e. Placeholder layers.
 */
class IsInputLayer extends Matcher[Layer] {
  override def matches[B <: Layer](m: B): Boolean = m.isInstanceOf[Placeholder]
}
