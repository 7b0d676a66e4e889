/*
 * Wraps one MemoryReportNetworkSummary in an immutable case class compared by value.
 */
package altair.dnn.convert.memory_report

case class MemoryReportTitle(memoryReportNetworkSummarySlim: MemoryReportNetworkSummary)
