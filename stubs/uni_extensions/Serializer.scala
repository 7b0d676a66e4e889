/*
 * Stand-in for the outside uni extensions library (uni_extensions): reading a uni model file and
 * the extended properties of its nodes, written from the converter's callers
 * (main/ScalaConversionComponents.scala, mem/allocation/ConvAllocatorWrapper.scala).
 */
package uni_extensions

import uni.model.converter.UniModelJson
import uni.model.model.{UniLayerNode, UniModel}
import uni_extensions.common.allocation.AllocationDataPerLayer

object Serializer {
  /** Reads a model file written by UniModelToGraphDefConverter (either ConstSavingMethod). */
  def load(path: String): UniModel = UniModelJson.read(path)
}

object ExtendedProperties {
  /** The "allocations" property: the node's allocation data, or null when it has none. */
  object getTheAllocations {
    def valueFrom(node: UniLayerNode): AllocationDataPerLayer = node.allocations
  }
}
