/*
 * Stand-in for the outside uni_extensions library (uni_extensions.common.allocation): the result of
 * an allocator, written from the converter's callers (main/DnnConvert.scala, mem/allocation/,
 * memory_report/, new_vis_graph/).
 */
package uni_extensions.common.allocation;

import java.util.List;
import java.util.Set;

/**
 * Placed tensors, the net's memory bounds and the cuts. Not generic: Scala 3 rejects a raw reference
 * to a generic class even when Java defines it, and most callers name the type raw.
 */
public record AllocatorResult(Set<AllocationData> allocationData, NetAllocationInfo allocationInfo,
                              List<CutData> cutData) {
}
