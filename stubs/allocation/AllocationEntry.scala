/*
 * Stand-in for the outside allocation library (package allocation): one placed tensor, written from
 * the converter's callers (mem/allocation/Allocator.scala, main/DnnConvert.scala).
 */
package allocation

case class AllocationEntry(tensorId: String, addr: Int, size: Int)
