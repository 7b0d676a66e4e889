/*
 * Constraints name a related segment by id; an overlap constraint also carries a section.
 */
package altair.dnn.convert.mem.allocation

trait Constraint { val segment: String }
case class OverlapConstraint(override val segment: String, segmentSection: Section)
    extends Constraint
