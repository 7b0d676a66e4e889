/*
 * Stand-in for the outside uni_extensions library (uni_extensions.common.allocation): one output of
 * a layer and its place, written from the converter's callers (mem/allocation/,
 * main/ScalaConversionComponents.scala).
 */
package uni_extensions.common.allocation;

/** offset is null until an allocator places the tensor. */
public record OutputAllocation(String tensorId, String layerName, int index, int dynamicMemory,
                               int staticMemory, Integer offset) {
}
