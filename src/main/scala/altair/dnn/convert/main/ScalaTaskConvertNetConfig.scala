/*
 * Builds a TaskConvertNetConfigImpl from named Scala parameters, so callers can rely on defaults
 * for optional settings. Arguments are forwarded in order, except that the input URI string is
 * wrapped in a NetworkUri. The three A* search values are also grouped into one AstarConfig.
 */
package altair.dnn.convert.main

import java.io.File
import java.util.{Map => JMap}

import conversion.{AstarConfig, ComponentsConfig, TaskConvertNetConfigImpl, TilingConfig, ValidationLevel, Zap}
import uni_extensions.common.FeSerializationInfo

object ScalaTaskConvertNetConfig {

  /**
   * Defaults are an empty output suffix, no insights, multi-net mode off, a fresh ComponentsConfig
   * per call, STANDARD validation and an empty specificVis. Because defaulted parameters sit
   * between required ones, callers must name the arguments that follow a skipped one.
   */
  def apply(
    inputUri: String,
    networkName: String,
    networkOrdinal: Short,
    outputDir: String,
    outputSuffix: String = "",
    inputPersistency: Boolean,
    createInsights: Boolean = false,
    flnModelSerializationDir: File,
    createGraphVis: Boolean,
    createIntermediateGraph: Boolean,
    zapScheduler: Zap,
    jsonMode: Boolean,
    totalMemSize: Int,
    reservedMem: Int,
    tilingConfig: TilingConfig,
    netType: String,
    astarIterations: Int,
    astarSteps: Int,
    astarMargin: Double,
    placeholdersSerInfo: JMap[String, FeSerializationInfo],
    reportMemoryUnit: k_common.MemoryUnits,
    multiNetMode: Boolean = false,
    componentsConfig: ComponentsConfig = new ComponentsConfig(),
    validationLevel: ValidationLevel = ValidationLevel.STANDARD,
    specificVis: String = ""
  ): TaskConvertNetConfigImpl = {

    import task.NetworkUri

    // Positions here must match the constructor's parameter order; neighbouring Boolean or Int
    // arguments would still compile if swapped.
    new TaskConvertNetConfigImpl(
      new NetworkUri(inputUri),
      networkName,
      networkOrdinal,
      outputDir,
      outputSuffix,
      inputPersistency,
      createInsights,
      flnModelSerializationDir,
      createGraphVis,
      createIntermediateGraph,
      zapScheduler,
      jsonMode,
      totalMemSize,
      reservedMem,
      tilingConfig,
      netType,
      new AstarConfig(astarIterations, astarSteps, astarMargin),
      placeholdersSerInfo,
      reportMemoryUnit,
      multiNetMode,
      componentsConfig,
      validationLevel,
      specificVis
    )
  }
}
