package altair.dnn.convert.net.replace

/**
 * Not sealed; compareOutput throws MatchError for any value outside its cases.
 */
trait LayerOutEqualityMethod
