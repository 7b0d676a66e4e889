/*
 * Stand-in for the outside uni_extensions library (uni_extensions.logging): the converter's logger,
 * written from the converter's callers (main/, mem/, memory_report/, net/replace/).
 */
package uni_extensions.logging

import message.{ErrorMessage, Severity}

object LoggingKt {
  val Logger: Logger = new Logger
}

/** Writes to stderr every message at or above its level: INFO until setLevel changes it. */
class Logger {
  private var level: Severity = Severity.INFO

  def setLevel(severity: Severity): Unit = level = severity

  def isEnabled(severity: Severity): Boolean = severity.level >= level.level

  def debug(msg: String): Unit = log(Severity.DEBUG, msg)
  def info(msg: String): Unit = log(Severity.INFO, msg)
  def warn(msg: String): Unit = log(Severity.WARN, msg)
  def error(msg: ErrorMessage): Unit = log(Severity.ERROR, s"${msg.code}: ${msg.text}")

  /** Reports step of total steps, at debug level. */
  def setProgress(step: Int, total: Int): Unit = log(Severity.DEBUG, s"progress $step/$total")

  private def log(severity: Severity, msg: String): Unit =
    if (isEnabled(severity)) System.err.println(s"[$severity] $msg")
}
