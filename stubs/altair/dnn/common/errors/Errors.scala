/*
 * Stand-in for the outside DNN model library (altair.dnn.common.errors): the converter's error
 * messages and the check that throws them, written from the converter's callers (main/DnnConvert.scala,
 * mem/allocation/, net/replace/).
 */
package altair.dnn.common.errors

import message.ErrorMessage
import uni_extensions.common.ExitCodes

class ConversionErrorMessage(text: String) extends ErrorMessage(ExitCodes.ConversionError, text)

class ReplacerErrorMessage(text: String) extends ErrorMessage(ExitCodes.ConversionError, text)

class VerificationErrorMessage(text: String) extends ErrorMessage(ExitCodes.ConversionError, text)

class InvalidTilingParamsMessage(text: String) extends ErrorMessage(ExitCodes.ConversionError, text)

class InsufficientAllocationMemoryMessage(available: Int, required: Int)
  extends ErrorMessage(ExitCodes.InsufficientMemoryAllocation,
                       s"Insufficient memory for allocation: required $required > available $available")

/** Carries an error message; getMessage is its text. */
class DnnMessageException(msg: ErrorMessage) extends RuntimeException(msg.text)

object DnnRequire {
  /** Throws a DnnMessageException with msg unless cond holds. */
  def apply(cond: Boolean, msg: => ErrorMessage): Unit = if (!cond) throw new DnnMessageException(msg)
}
