package altair.dnn.convert.net.replace

/**
 * Not sealed; compareOutput throws MatchError for any value outside its cases.
 */
trait LayerOutEqualityMethod

/** The whole tensor description is equal. */
case object IDENTICAL extends LayerOutEqualityMethod
/** The shapes are equal; the qtypes may differ. */
case object QTYPE_DIFFERENT extends LayerOutEqualityMethod
/** The element counts are equal. */
case object PRODUCT_SAME extends LayerOutEqualityMethod
/** The shapes are equal. */
case object SHAPE_SAME extends LayerOutEqualityMethod
/** The shapes are equal once their 1-sized axes are dropped. */
case object SQUEEZED_SAME extends LayerOutEqualityMethod
/** Any outputs pass. */
case object DIFFERENT extends LayerOutEqualityMethod
/** No outputs pass. */
case object FAIL extends LayerOutEqualityMethod
