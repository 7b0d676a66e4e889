/*
 * Stand-in for the outside message library (package message): log severities and the error
 * message base, written from main/DnnConvert.scala and mem/allocation/ConvAllocatorWrapper.scala.
 */
package message

import uni_extensions.common.ExitCodes

/** The level orders severities from most to least verbose. */
sealed abstract class Severity(val level: Int)

object Severity {
  case object DEBUG extends Severity(0)
  case object INFO extends Severity(1)
  case object WARN extends Severity(2)
  case object ERROR extends Severity(3)
}

class ErrorMessage(val code: ExitCodes, val text: String)
