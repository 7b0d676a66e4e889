/*
 * Defines the allocator's start, stop and iteration events and a listener interface that receives
 * them.
 */
package altair.dnn.convert.mem.allocation

trait AllocatorEvent
case class AllocatorStarted() extends AllocatorEvent
case class AllocatorStopped() extends AllocatorEvent
case class AllocatorIteration() extends AllocatorEvent

trait AllocatorListener {
  def handleAllocatorEvent(event: AllocatorEvent): Unit
}
