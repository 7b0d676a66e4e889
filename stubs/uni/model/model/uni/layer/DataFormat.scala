/*
 * Stand-in for the outside uni model library (uni.model.model.uni.layer): the data layout of a
 * 3-D tensor, written from the converter's callers.
 */
package uni.model.model.uni.layer

sealed abstract class DataFormat

object DataFormat {
  case object HWC extends DataFormat
  case object CHW extends DataFormat
}
