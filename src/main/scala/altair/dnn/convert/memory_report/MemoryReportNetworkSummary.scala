/*
 * Pairs a network's memory totals, fit and persistence flags with its per-element entries, kept
 * both as typed records and as raw Gson JSON elements.
 */
package altair.dnn.convert.memory_report

import com.google.gson.JsonElement

/**
 * Memory figures are strings, so callers must parse them to compare; both arrays default to empty,
 * nothing keeps them the same length, and case-class equality compares them by reference.
 */
case class MemoryReportNetworkSummary(
                                        netName: String,
                                        dynamicMemPhysical: String,
                                        staticMemPhysical: String,
                                        reservedMemory: String,
                                        totalAvailable: String,
                                        memoryUsage: String,
                                        memoryUtilization: String,
                                        fitInChip: Boolean,
                                        inputPersistent: Boolean,
                                        networkElements: Array[MemoryReportNetwork] = Array[MemoryReportNetwork](),
                                        networkElementsJson: Array[JsonElement] = Array[JsonElement]()
                                      )
