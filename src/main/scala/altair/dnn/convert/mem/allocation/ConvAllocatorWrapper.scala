/*
 * Runs an external Python memory allocator on a scheduled network and turns what it writes into an
 * AllocatorResult. useConvAllocator first saves the network and its schedule as
 * "<networkId>_with_schedule" plus the uni-model suffix in the output directory. It then hands
 * that file to the allocator along with a "_with_allocation" target name. Once the suffixed target
 * file exists, getAllocatorResult reads it. The steps must run in this order, since each one reads
 * the file the step before it wrote.
 */
package altair.dnn.convert.mem.allocation


import uni.model.converter._
import uni_extensions.logging.LoggingKt.Logger

import scala.jdk.CollectionConverters._
import altair.dnn.convert.mem.allocation.AllocatorHelper._
import altair.dnn.common.model.net._
import altair.dnn.common.allocation._
import uni_extensions.common.allocation._
import java.io.{File, FileNotFoundException}

import uni_extensions.common.ExitCodes.AllocatorError
import message.ErrorMessage
import altair.dnn.common.errors.ConversionErrorMessage

import java.nio.file.Path
import altair.dnn.common.model.layers.Scratch
import altair.dnn.common.serialization.unimodel.UniGraphBuilder._
import uni.model.converter.ConstSavingMethod.OUT_MODEL_FILE
import uni_extensions.Serializer
import allocation.{AllocationUtils, PythonAllocator}
import conversion.{ConvertNetConfig, TaskConvertNetConfig}

object ConvAllocatorWrapper {
  /**
   * The converter adds this suffix to the bare names it is given, so both the saved file and the
   * allocator's output are looked up with it appended.
   */
  private val umExtension: String =  ".um.pb"

  /**
   * Every failure is thrown rather than returned, so a return always yields true. The cast
   * requires cfg to be a TaskConvertNetConfig; any exception is logged at debug level and
   * rethrown.
   */
  private def saveUniModelWithScheduling(flnNet: FlnNet,
                                         flnSchedule: FlnScheduleLike,
                                         cfg: ConvertNetConfig,
                                         filename: String): Boolean = {
    try {
      val schedules = {
        getSchedulingAndMemoryData(flnSchedule, cfg.asInstanceOf[TaskConvertNetConfig], flnNet)
      }
      val layerNet = flnNetToLayerNet(flnNet)
      val um = layerNetToUniModel(layerNet, 0, schedules = schedules)

      // filename carries no suffix; it is split into parent directory and base name for the
      // converter.
      val fileWithoutSuffix = new File(filename)
      val uniModelPath =
        new UniModelPath(fileWithoutSuffix.getParent, fileWithoutSuffix.getName, false)
      UniModelToGraphDefConverter.INSTANCE.convert(um, uniModelPath, OUT_MODEL_FILE)

      val fileWithSuffix = new File(filename + umExtension)
      // A missing file after conversion becomes an exception instead of passing silently to the
      // allocator.
      if(!fileWithSuffix.exists()) {
        throw new RuntimeException("Internal error - Could not create model with scheduling")
      }
    } catch {
      case t: Exception =>
        Logger.debug(s"SaveSchedulingStep failed for ${flnNet.name}")
        throw t
    }
    true
  }

  /**
   * Returns the allocator's textual output; any exception is logged as a conversion error and
   * rethrown unchanged.
   */
  private def callConvAllocator(sourceFilename: String, targetFilename: String, allowedTime: Int): String = {
    try {
      Logger.debug(s"Running Conv allocator (sourceFilename = $sourceFilename, targetFilename = $targetFilename, allowedTime = $allowedTime")
      val pythonAllocatorOutput = PythonAllocator.callPythonAllocator(sourceFilename, targetFilename, allowedTime,1024)
      Logger.debug(s"Python allocator executed with output: $pythonAllocatorOutput")
      pythonAllocatorOutput
    } catch {
      case e: Exception =>
        Logger.error(new ConversionErrorMessage(s"Python allocator execution failed: ${e.getMessage}."))
        throw e
    }
  }

  def useConvAllocator(flnNet: FlnNet, flnSchedule: FlnScheduleLike, cfg: ConvertNetConfig): AllocatorResult = {
    val directory: Path = cfg.outputDir.toPath
    val sourceFileName = directory.resolve(flnNet.networkId + "_with_schedule").toString
    val targetFileName = directory.resolve(flnNet.networkId + "_with_allocation").toString
    val allowedTime = cfg.zapScheduler().getIter

    saveUniModelWithScheduling(flnNet, flnSchedule, cfg, sourceFileName)
    // The returned output text is not used; success is judged only by whether the suffixed target
    // file exists afterwards.
    callConvAllocator(sourceFileName + umExtension, targetFileName, allowedTime)
    val outputPath = targetFileName + umExtension
    val fileWithSuffix = new File(outputPath)
    if (fileWithSuffix.exists()) {
      Logger.debug(s"Successfully saved the results to $fileWithSuffix")
      getAllocatorResult(outputPath)
    } else {
      val errorMessage = s"Expected output file not found: $fileWithSuffix"
      Logger.error(new ErrorMessage(AllocatorError, errorMessage))
      throw new FileNotFoundException(errorMessage)
    }
  }

  /**
   * Reads the allocator's model and derives per-tensor placements, numbered cut records and three
   * memory figures.
   */
  def getAllocatorResult(outputPath: String): AllocatorResult = {
    Logger.debug(s"Extracting allocator result")
    val um = Serializer.load(outputPath)

    // Only the first graph of the loaded model is read.
    val data = AllocationUtils.collectAllocationDataFromLayers(um.getUniGraphs.get(0)).asScala

    // Sorting by schedule makes cut numbering follow execution order.
    val dataOrdered = data.toList.sortBy(c => c.getSecond.schedule)
    // Keyed by tensor id; if two layers report the same id, toMap keeps the later entry.
    val outputsMap: Map[String, AllocationData] = data.flatMap( ad =>
        ad.component2.outputSizes().asScala.map(t =>
          t.tensorId() -> AllocationData(t.tensorId(), t.offset(), t.dynamicMemory()))).toMap

    // Looking up a tensor id absent from outputsMap throws NoSuchElementException.
    def layerOuts(tensorIds: java.util.List[String]): java.util.Set[CutLayerOut] = {
        tensorIds.asScala.toList.
          map(tid => new CutLayerOut(tid, outputsMap(tid).size, tid)).toSet[CutLayerOut].asJava
    }

    def memSizeCalc(tids: List[String]): Int = tids.map(tid => outputsMap(tid).size).sum

    def getCutData(id: String, index: Int, allocationData: AllocationDataPerLayer): CutData =
      new CutData(
        id,
        index,
        memSizeCalc(allocationData.cutTensorIds().asScala.toList),
        layerOuts(allocationData.cutTensorIds())
      )

    def getScratchCutData(id: String, index: Int, allocationData: AllocationDataPerLayer): CutData = {
      val los = layerOuts(allocationData.scratchCutTensorIds())
      new CutData(
        Scratch.scratchNamer(id),
        index,
        los.asScala.toList.map(o => o.size).sum,
        los
      )
    }

    // Starts at -1 and is bumped once per layer plus once per scratch cut, with index + 1 used as
    // the number. For layers A (no scratch), B (scratch) and C, the numbers are A 1, B 2,
    // B-scratch 3, C 4.
    var index = -1
    val cutsData = dataOrdered.flatMap(cut => {
      index += 1
      val regular = List(getCutData(cut.component1, index + 1, cut.component2))
      //      ^ cut indices should start from 1
      val scratch =
        if (cut.getSecond.scratchCutTensorIds.isEmpty) {
          List.empty
        }
        else {
          index += 1
          List(getScratchCutData(cut.component1, index + 1, cut.component2))
        }
      regular ++ scratch
    }).asJava

    val allocationData = outputsMap.values.toList

    // The end address of each output is offset plus size; memory is the largest of these.
    val endAddresses = data.toList.flatMap(
      datum =>
        datum.getSecond.outputSizes().asScala.map(o => o.dynamicMemory() +
          o.offset())
    )

    // max throws if no layer reports any output.
    val memory = endAddresses.max

    // The largest total output size of any single layer.
    val lowerFlnBound = data.toList.map(datum =>
      datum.getSecond.outputSizes().asScala.map(o => o.dynamicMemory()).sum).max

    // The size of the largest cut, regular or scratch; this throws if there are no cuts.
    val lowerCutBound = cutsData.asScala.maxBy(c => c.cutSize).cutSize

    val allocInfo: NetAllocationInfo = AllocationInfo(memory, lowerFlnBound, lowerCutBound)
    new AllocatorResult(allocationData.toSet[AllocationData].asJava, allocInfo, cutsData)
  }

}
