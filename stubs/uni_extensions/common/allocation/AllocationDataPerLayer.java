/*
 * Stand-in for the outside uni_extensions library (uni_extensions.common.allocation): the
 * allocation data stored on a uni model layer, written from the converter's callers
 * (mem/allocation/, main/ScalaConversionComponents.scala).
 */
package uni_extensions.common.allocation;

import java.util.List;

/**
 * A layer's schedule position, the weight of its outputs, the tensor ids alive in its cut and its
 * scratch cut, and its outputs by output index.
 */
public record AllocationDataPerLayer(int schedule, int weight, List<String> cutTensorIds,
                                     List<String> scratchCutTensorIds, List<OutputAllocation> outputSizes) {

  /** Marks a layer that carries no allocation data; equal to every other error(). */
  public static AllocationDataPerLayer error() {
    return new AllocationDataPerLayer(-1, 0, List.of(), List.of(), List.of());
  }
}
