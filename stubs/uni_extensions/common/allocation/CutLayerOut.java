/*
 * Stand-in for the outside uni_extensions library (uni_extensions.common.allocation): a tensor
 * alive in a cut, written from the converter's callers (main/DnnConvert.scala, mem/allocation/,
 * memory_report/MemoryReport.scala).
 */
package uni_extensions.common.allocation;

public record CutLayerOut(String layerOutId, int size, String layerOutTId) {
}
