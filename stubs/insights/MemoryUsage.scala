/*
 * Stand-in for the outside insights library (package insights): the memory usage figures of a
 * network, written from the project's caller (memory_report/MemoryReport.scala).
 */
package insights

/** Static and dynamic memory, their sum with the reserved memory, and the chip's total memory. */
case class MemoryUsage(staticMem: Int, dynamicMem: Int, usedMem: Int, totalMem: Int)
