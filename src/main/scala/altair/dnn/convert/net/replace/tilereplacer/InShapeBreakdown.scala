/*
 * Wraps a list of IndexedSliceConfig values in one value type.
 */
package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.model.layers.IndexedSliceConfig

/**
 * Case-class equality compares the lists element by element, in order.
 */
case class InShapeBreakdown(val elements: List[IndexedSliceConfig])
