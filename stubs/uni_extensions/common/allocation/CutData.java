/*
 * Stand-in for the outside uni_extensions library (uni_extensions.common.allocation): one cut of
 * the schedule, written from the converter's callers (main/DnnConvert.scala, mem/allocation/,
 * memory_report/MemoryReport.scala).
 */
package uni_extensions.common.allocation;

import java.util.Set;

/** layerCutId names the cut's leading Fln (or its scratch); cutSize is the sum of the tensors alive in it. */
public record CutData(String layerCutId, int index, int cutSize, Set<CutLayerOut> layerOuts) {
}
