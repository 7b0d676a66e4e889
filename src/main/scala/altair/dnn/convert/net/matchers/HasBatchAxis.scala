package altair.dnn.convert.net.matchers

import altair.dnn.common.model.layers.Layer
import altair.graph.lib.matcher.Matcher

/**
 * Matches layers whose first input carries a batch axis: a leading axis of size 1 in front of the
 * three axes of the HWC/CHW layout.
 */
class HasBatchAxis extends Matcher[Layer] {
  override def matches[B <: Layer](m: B): Boolean =
    m.inTensorDescs.headOption.exists(td => td.shape.size == 4 && td.shape.head == 1)
}
