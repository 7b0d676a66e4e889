/*
 * Stand-in for the outside uni model library (uni.model.model.accuracy): the kinds of quantization a
 * uni model tensor can have, written from the converter's callers, which only tell them apart by type.
 */
package uni.model.model.accuracy

sealed abstract class AccuracyType

/** One ml value for the whole tensor. */
final class QtypePerTensor extends AccuracyType
/** One ml value per channel along the ml axis. */
final class QtypePerAxis extends AccuracyType
/** One ml value per element. */
final class QtypePerElement extends AccuracyType
/** A lookup table for the whole tensor. */
final class LutPerTensor extends AccuracyType
/** A lookup table per channel along the ml axis. */
final class LutPerAxis extends AccuracyType
