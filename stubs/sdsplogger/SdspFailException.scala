/*
 * Stand-in for the outside logging library (package sdsplogger): its error code and failure
 * exception, written from main/ScalaConversionComponents.scala.
 */
package sdsplogger

sealed abstract class ErrorCode

object ErrorCode {
  case object GeneralError extends ErrorCode
}

class SdspFailException(code: ErrorCode, message: String, cause: Throwable)
  extends RuntimeException(message, cause)
