/*
 * Extends Segment with the TensorMemoryElement it came from, passing id, size and constraints
 * unchanged to the Segment constructor.
 */
package altair.dnn.convert.mem.allocation

import altair.dnn.convert.mem.scheduling.TensorMemoryElement

/**
 * A Segment that also keeps its TensorMemoryElement.
 */
case class NamedSegment(
    tensorMemoryElement: TensorMemoryElement,
    override val id: String,
    override val size: Int,
    override val constraints: List[Constraint]
) extends Segment(id, size, constraints) {
  /**
   * Read once at construction, so this keeps the element's layerOut value from that moment.
   */
  val lo = tensorMemoryElement.layerOut
}
