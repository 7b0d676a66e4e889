/*
 * Stand-in for the outside pipeline host library (package conversion): the conversion config
 * chain and its small parts, written from the project's callers (main/, mem/, memory_report/,
 * new_vis_graph/, net/replace/quantization/QuantizationValidator.scala,
 * net/replace/tilereplacer/TileReplacer.scala).
 */
package conversion

import java.io.File

import k_common.MemoryUnits
import task.NetworkUri
import uni_extensions.common.FeSerializationInfo

/** Zap scheduler settings: legacy selects the in-process allocator; iter is its iteration count. */
case class Zap(legacy: Boolean, iter: Int) {
  def getLegacy: Boolean = legacy
  def getIter(): Int = iter
}

class AstarConfig(val iterations: Int, val steps: Int, val margin: Double)

class ComponentsConfig

class MultiNetCfg

sealed abstract class ValidationLevel

object ValidationLevel {
  case object STANDARD extends ValidationLevel
}

/** Tiles the layers from the start id to the end id; empty ids mean no tiling. */
class TilingConfig(tileStartId: String, tileEndId: String, tileCount: Int, tileAxis: Short) {
  def getTileStartId: String = tileStartId
  def getTileEndId: String = tileEndId
  def getTileCount: Int = tileCount
  def getTileAxis: Short = tileAxis
}

object TilingConfig {
  val empty: TilingConfig = new TilingConfig("", "", 1, 0)
}

trait ConversionConfig {
  def zapScheduler(): Zap
  def reservedMem: Int
  def totalMemSize: Int
}

trait ConvertNetConfig extends ConversionConfig {
  def inputPersistency: Boolean
  def astarIterations: Int
  def astarSteps: Int
  def astarMargin: Double
  def outputDir: File
}

trait LayerReplacersCfg {
  def createGraphVis: Boolean
  def outputDir: File
  def outputSuffix: String
}

trait TaskConvertNetConfig extends ConvertNetConfig with LayerReplacersCfg {
  def createInsights: Boolean
  def inputFile: File
  def graphIndex: Int
  def netName: String
  def networkOrdinal: Short
  def reportMemoryUnit: MemoryUnits
  def tilingConfig: TilingConfig
}

/**
 * The config of one network conversion. The input file and graph index come from the NetworkUri,
 * the A* settings from the AstarConfig; outputDir arrives as a path. Parameters no code reads are
 * only taken.
 */
class TaskConvertNetConfigImpl(inputUri: NetworkUri,
                               networkName: String,
                               val networkOrdinal: Short,
                               outputDirPath: String,
                               val outputSuffix: String,
                               val inputPersistency: Boolean,
                               val createInsights: Boolean,
                               flnModelSerializationDir: File,
                               val createGraphVis: Boolean,
                               createIntermediateGraph: Boolean,
                               zap: Zap,
                               jsonMode: Boolean,
                               val totalMemSize: Int,
                               val reservedMem: Int,
                               val tilingConfig: TilingConfig,
                               netType: String,
                               astarConfig: AstarConfig,
                               val placeholdersSerInfo: java.util.Map[String, FeSerializationInfo],
                               val reportMemoryUnit: MemoryUnits,
                               multiNetMode: Boolean,
                               componentsConfig: ComponentsConfig,
                               validationLevel: ValidationLevel,
                               specificVis: String) extends TaskConvertNetConfig {
  def zapScheduler(): Zap = zap
  val netName: String = networkName
  val inputFile: File = new File(inputUri.path)
  val graphIndex: Int = inputUri.graphIndex
  val outputDir: File = new File(outputDirPath)
  val astarIterations: Int = astarConfig.iterations
  val astarSteps: Int = astarConfig.steps
  val astarMargin: Double = astarConfig.margin
}
