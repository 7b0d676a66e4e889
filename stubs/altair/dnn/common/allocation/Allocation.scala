/*
 * Stand-in for the outside DNN model library (altair.dnn.common.allocation): schedules of Flns, the
 * legacy allocation and its memory bounds, written from the converter's callers (mem/allocation/,
 * mem/scheduling/, main/).
 */
package altair.dnn.common.allocation

import _root_.allocation.AllocationEntry
import altair.dnn.common.model.layers.{Layer, Scratch}
import altair.dnn.common.model.net.Fln
import altair.graph.lib.graph.GraphLike
import uni_extensions.common.allocation.NetAllocationInfo

/** Flns in execution order; the graph may hold nodes the schedule leaves out (the output sync). */
trait FlnScheduleLike {
  def schedule: List[Fln]
  def graph: GraphLike[Fln]
}

case class SimpleFlnSchedule(schedule: List[Fln], graph: GraphLike[Fln]) extends FlnScheduleLike

/** An allocation: one entry per tensor id, in placement order. */
class Allocation(schedule: FlnScheduleLike, val outputAllocations: List[(String, AllocationEntry)],
                 val allocInfo: NetAllocationInfo)

/** The bounds the allocator found; runtime and coefficient areas are not placed by it, so they stay 0. */
case class AllocationInfo(memory: Int, lowerFlnBound: Int, lowerCutBound: Int) extends NetAllocationInfo {
  def runtimeStartAddress: Int = 0
  def coefficientsStartAddress: Int = 0
  def coefficientsSize: Int = 0
}

object TensorIdHelper {
  /** The id of the scratch tensor a layer hands to its DevNull: the id of the layer's scratch output. */
  def devNullTensorId(layer: Layer): String = Scratch.scratchTensorId(layer)
}
