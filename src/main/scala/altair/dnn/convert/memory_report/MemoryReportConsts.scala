/*
 * Defines fixed text labels for the fields of a memory report in one object, so each label's
 * wording is set in a single place.
 */
package altair.dnn.convert.memory_report

object MemoryReportConsts {
  /**
   * The constant named id carries the text "Hash", so the name and the visible label differ.
   */
  val id: String                   = "Hash"
  val netName: String              = "Name"
  val dynamicMemPhysical: String   = "Runtime Memory Physical Size"
  val staticMemPhysical: String    = "Model Memory Physical Size"
  val inputPersistent: String      = "Input Persistent"
  val totalMemoryOnChip: String    = "Total Memory Available On Chip"
  val memoryUsage: String          = "Memory Usage"
  val memoryUtilization: String    = "Memory Utilization"
  val fitInChip: String            = "Fit In Chip"
  val inputPersistenceCost: String = "Input Persistence Cost"
  val reservedMemory: String       = "Reserved Memory"
  val netElements: String          = "Networks"
  /**
   * The labels from here to maxStaticMemoryNet describe a group of several networks rather than
   * one network.
   */
  val multiNetName: String         = "MultiNetwork Name"
  val maxDynamicMemoryNet: String  = "Max Runtime Memory Network"
  val maxStaticMemoryNet: String   = "Max Model Memory Network"

  /**
   * The report's own title, kept apart from the field labels above.
   */
  val memoryReport: String = "Memory Report"
}
