/*
 * Stand-in for the outside common-tools library (package k_common): memory formatting, file paths
 * and the insufficient-memory message, written from the project's callers (memory_report/,
 * main/DnnConvert.scala, net/replace/netron/).
 */
package k_common

import java.io.File
import java.util.Locale

import message.ErrorMessage
import uni_extensions.common.ExitCodes

/** Human picks B, KB, MB or GB by size. */
sealed abstract class MemoryUnits

object MemoryUnits {
  case object Human extends MemoryUnits
}

/** Formats byte counts (powers of 1024) as "123 B" or "1.50 KB": no comma, so CSV cells stay whole. */
case class MemoryFormatter(units: MemoryUnits) {
  def format(bytes: Long): String = {
    val abs = math.abs(bytes)
    if (abs < (1L << 10)) s"$bytes B"
    else if (abs < (1L << 20)) inUnit(bytes, 1, "KB")
    else if (abs < (1L << 30)) inUnit(bytes, 2, "MB")
    else inUnit(bytes, 3, "GB")
  }

  private def inUnit(bytes: Long, power: Int, name: String): String =
    String.format(Locale.ROOT, "%.2f %s", bytes / math.pow(1024, power), name)
}

object MemoryFormatter {
  def get(bytes: Long): String = get(MemoryUnits.Human, bytes)

  def get(units: MemoryUnits, bytes: Long): String = MemoryFormatter(units).format(bytes)
}

object FileTools {
  def absoluteDir(dir: File): String = dir.getAbsolutePath
}

class InsufficientMemoryMessage(availableMem: Int, maxCutMemory: Int)
  extends ErrorMessage(ExitCodes.InsufficientMemory,
                       s"Insufficient memory: max cut size $maxCutMemory > available memory $availableMem")
