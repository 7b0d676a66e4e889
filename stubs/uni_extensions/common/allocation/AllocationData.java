/*
 * Stand-in for the outside uni_extensions library (uni_extensions.common.allocation): one placed
 * tensor, written from the converter's callers (main/DnnConvert.scala, mem/allocation/).
 */
package uni_extensions.common.allocation;

/** layerOutId holds the tensor id; addr is the offset in dynamic memory. */
public record AllocationData(String layerOutId, int addr, int size) {
}
