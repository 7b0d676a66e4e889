/*
 * Converts one or more model files into allocated networks and writes the reports for them.
 * DnnConvert.run parses the arguments and converts each model in order, stopping at the first
 * failure. convert builds each model's config and a list of steps: load, PrepareFlnNet,
 * SchedulingStep and AllocationsStep, or a shorter list that resumes from a saved schedule or
 * saved allocations. runSteps passes each step's SuccessfulResult value to the next step. After a
 * successful chain, LinkerHelper uses the net, the allocator result and the schedule to log memory
 * bounds and write the top cuts, visualisations, memory report and insights. A run with several
 * nets then merges their reports through writeMultiNetReport.
 */
package altair.dnn.convert.main

import altair.dnn.common.allocation.{Allocation, FlnScheduleLike}
import altair.dnn.common.errors.{ConversionErrorMessage, InsufficientAllocationMemoryMessage}
import altair.dnn.common.model.layers.{Const, DevNull, Layer, LayerOut}
import altair.dnn.common.model.net.{Fln, FlnNet, LayerNet, SingletonFln}
import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.convert.mem.allocation.{Allocator, AllocatorHelper, ConvAllocatorWrapper, NetWithAllocations, NetWithScheduling}
import altair.dnn.convert.mem.scheduling.Scheduler
import altair.dnn.convert.memory_report.{MemoryReport, MemoryReportMulti}
import altair.dnn.convert.net.replace.{LayerReplacer, PlaceholderSerInfoReplacer, VisCreator}
import altair.dnn.convert.net.replace.netron.NetronCreator
import altair.dnn.convert.net.replace.flnreplacer.FlnReplacer
import altair.dnn.convert.net.replace.quantization.QuantizationValidator
import altair.dnn.convert.net.replace.tilereplacer.TileReplacer
import altair.dnn.convert.new_vis_graph.NewVisGraphUtils
import altair.graph.lib.matcher.TypeMatcher
import conversion.{ConversionConfig, _}
import insights.InsightsModelExporter
import k_common.{InsufficientMemoryMessage, MemoryFormatter, MemoryUnits}
import memory.{AllocInfo, Entry, MemoryModel, NetInfo}
import message.Severity
import uni_extensions.common.{ExitCodes, FeSerializationInfo}
import uni_extensions.common.allocation.AllocatorResult
import uni_extensions.logging.LoggingKt.Logger

import java.io.File

import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag
import scala.util.Try

/**
 * The cast to TaskConvertNetConfig happens when the step is constructed, so a config of another
 * class throws ClassCastException while the step list is being built, before any step executes.
 */
abstract class ScalaComponentExecutor(config: ConversionConfig, desc: ComponentDescription)
    extends Component(desc) {
  /**
   * Subclasses read output and feature settings through this typed view; AllocationsStep still
   * reads zapScheduler, reservedMem and totalMemSize through the untyped `config`.
   */
  val cfg: TaskConvertNetConfig = config.asInstanceOf[TaskConvertNetConfig]
}

/**
 * Holds one converted network's net, allocator result and schedule; convert calls its methods in
 * this order: printMemoryBounds, writeTop5, writeVis (only with --vis),
 * createAndWriteMemoryReport, then createModelInsights with the report that call returned.
 */
class LinkerHelper(val cfg: TaskConvertNetConfig,
                   val flnNet: FlnNet,
                   val allocated: AllocatorResult,
                   val scheduleLike: FlnScheduleLike) {

  import altair.dnn.convert.mem.allocation.AllocatorHelper._

  /**
   * Logs the allocated memory against the scheduler's lower cut bound. For example, memory 1200
   * and lowerCutBound 1000 give a diff of 200 and "120.00%". Because the division is in Double, a
   * lowerCutBound of 0 gives Infinity or NaN rather than throwing.
   */
  def printMemoryBounds(info: uni_extensions.common.allocation.NetAllocationInfo): Unit = {
    val mr = MemoryFormatter.get(info.memory)
    val lc = MemoryFormatter.get(info.lowerCutBound)
    val diff = MemoryFormatter.get(info.memory - info.lowerCutBound)
    Logger.debug("Theoretical threshold: " + lc + ", diff " + diff)
    val percent = f"${100.0 * info.memory / info.lowerCutBound}%2.2f"
    Logger.debug("Mem required: " + mr + " (" + percent + "%)")
  }

  private def createScheduleGraphVis(flnSchedule: FlnScheduleLike, flnNet: FlnNet, allocator: AllocatorResult): Unit = {
    /**
      * use to find fln schedule for debug plots
      */
    def scheduleFlns(fln: Fln): Int =
      // Gives the FLN's position in the schedule, searching from index 0; an FLN that is not in
      // the schedule gets -1.
      flnSchedule.schedule.indexWhere(_fln => _fln == fln, 0)

    // create a graph laid out in scheduling order for making sure scheduling works as expected
    val flnVisFile = NewVisGraphUtils.writeScheduledFln(flnNet,
                                                        allocator,
                                                        (fln: Fln) => scheduleFlns(fln),
                                                        cfg.outputDir,
                                                        "_schedule",
                                                        cfg)

    Logger.debug(s"Wrote fln visualization file: '$flnVisFile'")
  }

  /**
   * Writes three graphs: a filtered one without Const and DevNull layers, the full graph, and one
   * laid out in schedule order. The first two use cfg.outputSuffix, while the schedule graph is
   * written with "_schedule".
   */
  def writeVis(): Unit = {
    // create a "clean" graph (no const, devNull operations)
    case class ConstMatcher() extends TypeMatcher[Layer, Const]
    case class DevNullMatcher() extends TypeMatcher[Layer, DevNull]

    val flnVisFileClean = NewVisGraphUtils.writeFlnFiltered(flnNet,
                                                            flnNet.cleanTypes(Set(ConstMatcher(), DevNullMatcher())),
                                                            allocated,
                                                            cfg.outputDir,
                                                            "_clean" + cfg.outputSuffix,
                                                            cfg)
    Logger.debug(s"Wrote clean fln visualization file: '$flnVisFileClean'")

    val flnVisFile = NewVisGraphUtils.writeFln(flnNet, allocated, cfg.outputDir, cfg.outputSuffix, cfg)
    Logger.debug(s"Wrote fln visualization file: '$flnVisFile'")

    createScheduleGraphVis(scheduleLike, flnNet, allocated)
  }

  /**
   * Sorts the cuts ascending by cutSize and reverses them, so the largest comes first, then keeps
   * at most five. Each entry is the formatted cut size followed by one item per layer out, holding
   * its index from 0, its formatted size and its id, joined with commas.
   */
  def writeTop5(): Unit = {
    val top5 = allocated.cutData.asScala
      .sortBy(_.cutSize)
      .reverse
      .take(5)
      .map(cut => {
        val topFln = s"${MemoryFormatter.get(cut.cutSize)} -- "
        val loToSize = cut.layerOuts.asScala.map(lo => lo.layerOutId -> lo.size)
        // The pattern always matches, so every (id, size) pair gets an item, numbered in the order
        // layerOuts yields them.
        val breakdown = loToSize.toList.zipWithIndex.collect {
          case (((id, size), i)) => s"  $i: ${MemoryFormatter.get(size)} -- $id"
        }
        (topFln :: breakdown).mkString(",")
      })

    Logger.debug(s"top5 fln by cut size: ${top5.mkString(",")}")
  }

  /**
   * The JSON report is always written, while the CSV only appears at DEBUG level. The returned
   * report is needed afterwards by the Netron writer and by createModelInsights.
   */
  def createAndWriteMemoryReport(): MemoryReport = {
    val mr = new MemoryReport(flnNet, allocated, cfg)
    mr.writeToJson()
    // lowDebug - only for debugging!
    if (Logger.isEnabled(Severity.DEBUG)) {
      mr.writeToCsv()
    }
    mr
  }

  /**
   * Does nothing unless createInsights is set. Otherwise it rebuilds a LayerNet from the FlnNet,
   * attaches the allocation data for the schedule, builds the uni model with burstLength 0, and
   * writes two JSON files at paths taken from the memory report's outputPath.
   */
  def createModelInsights(mr: MemoryReport, allocation: Allocation): Unit = {
    if (cfg.createInsights) {
      val layerNet = UniGraphBuilder.flnNetToLayerNet(flnNet)
      val allocationsData = getAllocationsData(allocation, flnNet, scheduleLike)
      val uniModel = UniGraphBuilder.layerNetToUniModel(layerNet, burstLength = 0, allocationsData = allocationsData)
      val insightsModelExporter = new InsightsModelExporter(uniModel, mr.getMemoryUsage)
      NewVisGraphUtils.writeFile(mr.outputPath(s"ModelForInsights", "modelInsights", "json"),
        insightsModelExporter.jsonModelForInsights())
      NewVisGraphUtils.writeFile(mr.outputPath(s"Insights", "modelInsights", "json"),
        insightsModelExporter.jsonInsights())
    }
  }
}

/**
 * Turns a FlnNet into a NetWithScheduling. Any other input value throws RuntimeException, which
 * runSteps turns into a FailedResult named after this class.
 */
class SchedulingStep(config: ConversionConfig, desc: ComponentDescription)
    extends ScalaComponentExecutor(config, desc) {
  override def execute(previousStep: SuccessfulResult): Result = {
    val flnNet = previousStep.getValue match {
      case net: FlnNet => net
      case _ => throw new RuntimeException("Internal error - step AllocationsStep called without a FlnNet")
    }
    val scheduler = Scheduler(flnNet)(cfg)

    // A null schedule throws IllegalArgumentException here, so NetWithScheduling never carries a
    // null schedule.
    require(scheduler.flnSchedule != null)

    new SuccessfulResult(NetWithScheduling(flnNet, scheduler.flnSchedule))
  }

  override def sourceFormat(): Format = Format.FlnNet

  override def targetFormat(): Format = Format.NetWithScheduling
}

class AllocationsStep(config: ConversionConfig, desc: ComponentDescription)
    extends ScalaComponentExecutor(config, desc) {
  override def execute(previousStep: SuccessfulResult): Result = {
    val netWithScheduling: NetWithScheduling = previousStep.getValue match {
      case net: NetWithScheduling => net
      case _ => throw new RuntimeException("Internal error - step AllocationsStep called without a FlnNet")
    }
    // lowDebug legacy only
    val schedule = netWithScheduling.schedule

    Logger.debug(s"Current config.zapScheduler(): ${config.zapScheduler}, isLegacy: ${config.zapScheduler.getLegacy}")

    try {
      // getLegacy picks between the Allocator, which sizes each layer out through the net's
      // dynamicMemSize, and the conv allocator wrapper.
      val allocatorResult = if (config.zapScheduler.getLegacy) {
        new Allocator(netWithScheduling.flnNet,
                      schedule,
                      (lo: LayerOut) => netWithScheduling.flnNet.dynamicMemSize(lo),
                      cfg)
          .getAllocatorResult()
      } else {
        ConvAllocatorWrapper.useConvAllocator(netWithScheduling.flnNet, schedule, cfg)
      }
      // Every allocation address must be a multiple of 32: for example, 96 passes and 100 fails,
      // since 100 % 32 is 4. Misaligned addresses end the step with ConversionError before either
      // memory check runs.
      val notAligned = allocatorResult.allocationData.asScala.filter(_.addr % 32 != 0)
      if (notAligned.nonEmpty) {
        val mDebug =
          s"Allocation failed,, not aligned addresses: ${notAligned.mkString(",")}."
        Logger.debug(mDebug)
        val mError = s"Allocation failed,, addresses are not aligned}."
        Logger.error(new ConversionErrorMessage(mError))

        return new FailedResult("Allocator", ExitCodes.ConversionError, mError, null)
      }

      // orElse takes its argument by name, so validateMemoryLimits only runs when the max-cut
      // check returns None; the max-cut failure therefore takes priority.
      val failedResult = validateEnoughMemoryForMaxCut(netWithScheduling, allocatorResult.allocationInfo.lowerCutBound)
        .orElse(validateMemoryLimits(allocatorResult, netWithScheduling))
      require(allocatorResult != null)
      // getOrElse is also by name, so the SuccessfulResult is built only when both checks pass.
      failedResult.getOrElse(new SuccessfulResult(NetWithAllocations(netWithScheduling.flnNet, allocatorResult, schedule)))
    } catch {
      // Any Exception thrown by either allocator or by the checks is logged and returned as a
      // ConversionError FailedResult carrying only the message.
      case e: Exception => {
        Logger.error(new ConversionErrorMessage(s"Allocation failed: ${e.getMessage}."))
        new FailedResult("Allocator", ExitCodes.ConversionError, e.getMessage, null)
      }
    }
  }

  /**
   * Available memory is totalMemSize minus reservedMem minus the net's static size. With the
   * default total of 4194304, reserved 0 and static 1000000, 3194304 remain, so a maxCutMemory of
   * 3200000 fails with InsufficientMemory. An equal value passes because the comparison is strict.
   */
  private def validateEnoughMemoryForMaxCut(netWithScheduling: NetWithScheduling,
                                            maxCutMemory: Int): Option[FailedResult] = {
    val staticMemorySize = MemoryReport.getNetworkStaticMemorySize(netWithScheduling.flnNet)
    val reservedMem = config.reservedMem
    val totalMem = config.totalMemSize

    val availableMem = totalMem - reservedMem - staticMemorySize
    if (availableMem < maxCutMemory) {
      val msg =
        s"Insufficient Memory for Allocation. Max cut size: ${maxCutMemory} > Available Mem: ${availableMem}"
      new InsufficientMemoryMessage(availableMem, maxCutMemory)

      Some(new FailedResult(desc.getPhase.label, ExitCodes.InsufficientMemory, msg, null))
    } else {
      None
    }
  }

  /**
   * Compares totals that include static and reserved memory: schedulerMem uses the lower cut
   * bound, and allocatorMem uses the memory actually allocated. A failure carries
   * InsufficientMemoryAllocation, which is distinct from the max-cut check's code.
   */
  def validateMemoryLimits(flnAllocator: AllocatorResult, netWithScheduling: NetWithScheduling): Option[Result] = {
    val staticMemorySize = MemoryReport.getNetworkStaticMemorySize(netWithScheduling.flnNet)
    val dynamicSize = flnAllocator.allocationInfo.lowerCutBound
    val allocationDynMem = flnAllocator.allocationInfo.memory
    val reservedMem = config.reservedMem
    val schedulerMem = staticMemorySize + dynamicSize + reservedMem
    val allocatorMem = staticMemorySize + allocationDynMem + reservedMem
    val avMem = config.totalMemSize

    // This fails only when the scheduler's lower bound fits but the actual allocation does not.
    // For example, with static 100, reserved 20 and total 1000, a lowerCutBound of 800 gives 920,
    // which fits, while memory 900 gives 1020, which fails. If even the lower bound does not fit,
    // this returns None: validateEnoughMemoryForMaxCut, which runs first, reports that case. A lower bound exactly equal to avMem fits, so an allocation larger than
    // it still fails; an allocation exactly equal to avMem fits.
    if (schedulerMem <= avMem && allocatorMem > avMem) {
      val msg =
        s"Insufficient Memory for Allocation. Allocation Mem size: ${allocatorMem} > Available Mem: ${avMem}"
      new InsufficientAllocationMemoryMessage(avMem, allocatorMem)

      Some(new FailedResult(desc.getPhase.label, ExitCodes.InsufficientMemoryAllocation, msg, null))
    } else {
      None
    }
  }

  override def sourceFormat(): Format = Format.NetWithScheduling

  override def targetFormat(): Format = Format.NetWithAllocations

  /**
   * Pairs the two outputAllocations by iteration order, so the same entries in a different order
   * count as mismatches. It prints every mismatch instead of stopping at the first one. When the
   * sizes differ, entries are not compared but the six allocInfo fields still are. It returns true
   * only if nothing differed.
   */
  def compareAllocation(allocationA: Allocation, allocationB: Allocation): Boolean = {
    var isEqual = true

    // Compare outputAllocations
    if (allocationA.outputAllocations.size != allocationB.outputAllocations.size) {
      println(
        s"outputAllocations size mismatch: ${allocationA.outputAllocations.size} != ${allocationB.outputAllocations.size}")
      isEqual = false
    } else {
      for (
        (((layerOutA, allocEntryA), (layerOutB, allocEntryB)), index) <- allocationA.outputAllocations
          .zip(allocationB.outputAllocations)
          .zipWithIndex
      ) {
        if (layerOutA != layerOutB) {
          println(s"LayerOut mismatch at index $index: $layerOutA != $layerOutB")
          isEqual = false
        }
        if (allocEntryA.addr != allocEntryB.addr) {
          println(s"Address mismatch at index $index: ${allocEntryA.addr} != ${allocEntryB.addr}")
          isEqual = false
        }
        if (allocEntryA.size != allocEntryB.size) {
          println(s"Size mismatch at index $index: ${allocEntryA.size} != ${allocEntryB.size}")
          isEqual = false
        }
      }
    }

    // Compare allocInfo
    val infoA = allocationA.allocInfo
    val infoB = allocationB.allocInfo

    if (infoA.memory != infoB.memory) {
      println(s"Memory mismatch: ${infoA.memory} != ${infoB.memory}")
      isEqual = false
    }
    if (infoA.lowerFlnBound != infoB.lowerFlnBound) {
      println(s"Lower FLN Bound mismatch: ${infoA.lowerFlnBound} != ${infoB.lowerFlnBound}")
      isEqual = false
    }
    if (infoA.lowerCutBound != infoB.lowerCutBound) {
      println(s"Lower Cut Bound mismatch: ${infoA.lowerCutBound} != ${infoB.lowerCutBound}")
      isEqual = false
    }
    if (infoA.runtimeStartAddress != infoB.runtimeStartAddress) {
      println(s"Runtime Start Address mismatch: ${infoA.runtimeStartAddress} != ${infoB.runtimeStartAddress}")
      isEqual = false
    }
    if (infoA.coefficientsStartAddress != infoB.coefficientsStartAddress) {
      println(
        s"Coefficients Start Address mismatch: ${infoA.coefficientsStartAddress} != ${infoB.coefficientsStartAddress}")
      isEqual = false
    }
    if (infoA.coefficientsSize != infoB.coefficientsSize) {
      println(s"Coefficients Size mismatch: ${infoA.coefficientsSize} != ${infoB.coefficientsSize}")
      isEqual = false
    }

    isEqual
  }
}

/**
 * The start's step from the loaded LayerNet to the FlnNet that is scheduled: the named layer
 * replacers in the order given, the tiling, the layer visualisation, the checks before fusion, the
 * fusion, the named FLN passes in the order given and the FlnNet check.
 */
class PrepareFlnNet(config: ConversionConfig, desc: ComponentDescription,
                    layerReplacers: List[LayerReplacer], flnPasses: List[FlnReplacer])
    extends ScalaComponentExecutor(config, desc) {
  override def execute(previousStep: SuccessfulResult): Result = {
    // TileReplacer is appended after the named replacers, so tiling sees their output. Each
    // replacer receives the previous one's net, and a previous value that is not a LayerNet throws
    // ClassCastException here.
    val net = (layerReplacers :+ TileReplacer(cfg.tilingConfig))
      .foldLeft(previousStep.getValue.asInstanceOf[LayerNet])((n, r) => r.replace(n))
    // Draws the layer graph after tiling and before fusion, with constants cleaned out.
    VisCreator(cfg.createGraphVis, cfg.outputDir, cfg.outputSuffix, cleanConsts = true).execute(net)
    // The quantization check's result is fed to the semantics check, but the net fused below is
    // `net` itself, not the result of these calls.
    SemanticsValidator().replace(QuantizationValidator(cfg).execute(net))
    // fromLayerGraph fuses the layers into FLNs, and then each FLN pass is applied in the order
    // given, each one to the previous pass's output.
    val flnNet = flnPasses.foldLeft(FlnNet.fromLayerGraph(net))((n, p) => p.replace(n))
    FlnNetValidator(flnNet).validate
    new SuccessfulResult(flnNet)
  }

  /**
   * Unlike the other steps, the formats come from the description that convert supplies.
   */
  override def sourceFormat(): Format = desc.getSourceFormat

  override def targetFormat(): Format = desc.getTargetFormat
}

/**
 * The start: converts one model file end to end, doing the pipeline host's part. It runs the steps
 * in the host's order, each one's SuccessfulResult value handed to the next, and ends with the
 * first FailedResult. Given several model files, it converts each as one network of a multi-network
 * run (named by its file, numbered in order; --name names the run) and then combines their memory
 * reports into one.
 *
 * Usage: DnnConvert <model file>... <output dir> [--name N] [--total-mem BYTES] [--reserved-mem BYTES]
 *        [--persist-input] [--allocator legacy|conv] [--from schedule|allocations] [--vis] [--insights] [--debug]
 *        [--replacers R1,R2,...] [--fln-passes P1,P2,...] [--ser-info placeholder=format,...] [--netron]
 *        [--tile startId,endId,count,axis]
 */
object DnnConvert {

  /**
   * The process exit code is run's result: 0 on success, the failed step's code otherwise.
   */
  def main(args: Array[String]): Unit = sys.exit(run(args.toList))

  def run(args: List[String]): Int = {
    val (paths, opts) = parseArgs(args)
    // The last path is the output directory and every earlier path is a model; for example, "a.m
    // b.m out" gives two models and "out". Fewer than two paths throws IllegalArgumentException,
    // which run does not catch.
    require(paths.size >= 2, "usage: DnnConvert <model file>... <output dir> [options]")
    val (modelFiles, outputDir) = (paths.init, paths.last)
    Logger.setLevel(if (opts.contains("debug")) Severity.DEBUG else Severity.INFO)
    new File(outputDir).mkdirs()
    val multiNet = modelFiles.size > 1

    // Models are converted in order, each with its index as the ordinal. Once one returns Left,
    // the second case passes that Left through, so later models are skipped, and successful
    // results keep the input order.
    modelFiles.zipWithIndex.foldLeft(Right(Nil): Either[Int, List[(TaskConvertNetConfigImpl, NetWithAllocations)]]) {
      case (Right(done), (modelFile, i)) => convert(modelFile, i.toShort, multiNet, outputDir, opts).map(done :+ _)
      case (failed, _) => failed
    } match {
      case Left(exitCode) => exitCode
      case Right(nets) =>
        // The combined report is written only for more than one net, named by --name or
        // "multi_net"; a single net returns 0 after its own outputs.
        if (multiNet) writeMultiNetReport(opts.getOrElse("name", "multi_net"), nets)
        0
    }
  }

  /** Converts one model file; the failed step's exit code, or the config and the allocated net. */
  private def convert(modelFile: String, ordinal: Short, multiNet: Boolean, outputDir: String,
                      opts: Map[String, String]): Either[Int, (TaskConvertNetConfigImpl, NetWithAllocations)] = {
    // The net name is the file name up to its first dot; for example, "resnet.v2.bin" gives
    // "resnet".
    val fileName = new File(modelFile).getName.takeWhile(_ != '.')
    // In multi-network mode each net is named by its file, because --name then names the whole
    // run. --total-mem defaults to 4 << 20 = 4194304 bytes and --reserved-mem to 0. A non-numeric
    // value throws NumberFormatException.
    val cfg = ScalaTaskConvertNetConfig(
      inputUri = modelFile,
      networkName = if (multiNet) fileName else opts.getOrElse("name", fileName),
      networkOrdinal = ordinal,
      outputDir = outputDir,
      inputPersistency = opts.contains("persist-input"),
      createInsights = opts.contains("insights"),
      flnModelSerializationDir = new File(outputDir),
      createGraphVis = opts.contains("vis"),
      createIntermediateGraph = false,
      zapScheduler = Zap(opts.getOrElse("allocator", "legacy") match {
        case "legacy" => true
        case "conv" => false
        case other => throw new IllegalArgumentException(s"unknown --allocator $other")
      }, 1000),
      jsonMode = false,
      totalMemSize = opts.get("total-mem").fold(4 << 20)(_.toInt),
      reservedMem = opts.get("reserved-mem").fold(0)(_.toInt),
      tilingConfig = opts.get("tile").fold(TilingConfig.empty) { t =>
        // --tile needs exactly four comma-separated parts, or the pattern throws MatchError. For
        // example, "5,9,4,1" gives start "5", end "9", count 4 and axis 1.
        val Array(start, end, count, axis) = t.split(',')
        new TilingConfig(start, end, count.toInt, axis.toShort)
      },
      netType = "",
      astarIterations = 10,
      astarSteps = 100,
      astarMargin = 0.05,
      placeholdersSerInfo = opts.get("ser-info").fold(Map.empty[String, FeSerializationInfo])(_.split(',').map(_.split("=", 2))
        .map(kv => kv(0) -> FeSerializationInfo(kv(1))).toMap).asJava,
      reportMemoryUnit = MemoryUnits.Human,
      multiNetMode = multiNet)

    def desc(phase: String, from: Format, to: Format) = new ComponentDescription(Phase(phase), from, to)
    val allocate = new AllocationsStep(cfg, desc("Allocator", Format.NetWithScheduling, Format.NetWithAllocations))
    // Without --from, the full four-step chain runs. "schedule" loads a scheduled FlnNet and only
    // allocates, while "allocations" only loads a net that is already allocated.
    val steps: List[Component] = opts.get("from") match {
      case None => List(
        new LoadUniToLayerNet(cfg, desc("Loader", Format.UniModelFile, Format.LayerNet)),
        new PrepareFlnNet(cfg, desc("Converter", Format.LayerNet, Format.FlnNet),
          names(opts, "replacers").map(layerReplacer(_, cfg)), names(opts, "fln-passes").map(named[FlnReplacer]("FLN pass", _))),
        new SchedulingStep(cfg, desc("Scheduler", Format.FlnNet, Format.NetWithScheduling)),
        allocate)
      case Some("schedule") => List(LoadUniToFlnNetWithSchedule.component(cfg), allocate)
      case Some("allocations") => List(LoadUniToFlnNetWithAllocations.component(cfg))
      case Some(other) => throw new IllegalArgumentException(s"unknown --from $other")
    }

    // The first step receives a SuccessfulResult whose value is null.
    runSteps(steps, new SuccessfulResult(null)) match {
      case failed: FailedResult =>
        System.err.println(s"${failed.phase} failed: ${failed.message}")
        // Adding 1 to the ordinal makes every failure code at least 1, so it never collides with
        // success's 0.
        Left(failed.exitCode.ordinal + 1)
      case done: SuccessfulResult =>
        // The last step of each chain must leave a NetWithAllocations, or this cast throws.
        val nwa = done.getValue.asInstanceOf[NetWithAllocations]
        val linker = new LinkerHelper(cfg, nwa.flnNet, nwa.allocated, nwa.schedule)
        linker.printMemoryBounds(nwa.allocated.allocationInfo)
        linker.writeTop5()
        if (cfg.createGraphVis) linker.writeVis()
        // The report is created before the Netron and insights outputs because both read from it.
        val mr = linker.createAndWriteMemoryReport()
        if (opts.contains("netron")) NetronCreator(cfg.outputDir, cfg.outputSuffix).write(nwa.flnNet, nwa.schedule, mr.makeJsonReport())
        linker.createModelInsights(mr, AllocatorHelper.getMemoryManagerAllocation(nwa.allocated, nwa.schedule))
        // The FlnNet itself is written last, through the Writer component.
        new ResultToFile(cfg, desc("Writer", Format.FlnNet, Format.FlnNet)).execute(new SuccessfulResult(nwa.flnNet))
        println(s"Converted ${cfg.netName}: outputs written to ${cfg.outputDir.getAbsolutePath}")
        Right(cfg -> nwa)
    }
  }

  /**
   * The multi-network run's memory report, combined from the nets' own reports, which it deletes:
   * the largest of the nets' dynamic memory and the sum of their static memory.
   */
  private def writeMultiNetReport(name: String, nets: List[(TaskConvertNetConfigImpl, NetWithAllocations)]): Unit = {
    // The first net's config supplies the shared settings; every config was built from the same
    // options and output directory.
    val cfg = nets.head._1
    val flnNets = nets.map(_._2.flnNet)
    // Each net's runtime size is its allocated memory, and the largest is passed as the run's
    // dynamic size. For example, nets allocating 300 and 500 give 500.
    val runtimeMems = nets.map(_._2.allocated.allocationInfo.memory)
    val staticMems = flnNets.map(MemoryReport.getNetworkStaticMemorySize)
    val models = flnNets.lazyZip(runtimeMems).lazyZip(staticMems).map { (net, runtimeMem, staticMem) =>
      // A model's entries are the shapes of its single-layer Const FLNs, in the order nodesVals
      // yields them.
      MemoryModel(NetInfo(net.name, net.networkId), AllocInfo(runtimeMem, staticMem),
        net.flnGraph.nodesVals().collect { case SingletonFln(c: Const) => Entry(c.shape) }.asJava)
    }
    val report = MemoryReportMulti.create(name, cfg.outputSuffix, cfg.outputDir.getPath,
      flnNets.map(_.name -> new MultiNetCfg).toMap.asJava, runtimeMems.asJava, staticMems.asJava, runtimeMems.max,
      models.asJava, cfg.inputPersistency, cfg.reportMemoryUnit, cfg.totalMemSize, cfg.reservedMem)
    report.writeMultiAndDeleteSingleReports()
    // lowDebug - the nets' CSV reports are written only for debugging
    if (Logger.isEnabled(Severity.DEBUG)) report.writeMultiAndDeleteSingleReportsCsv()
  }

  /** Runs the steps in order, each on the previous one's result, stopping at the first failure. */
  def runSteps(steps: List[Component], first: SuccessfulResult): Result =
    // Once a result is a FailedResult, the second case passes it along and no later step executes.
    steps.foldLeft(first: Result) {
      case (prev: SuccessfulResult, step) =>
        try step.execute(prev)
        catch { case e: Exception => new FailedResult(step.getClass.getSimpleName, ExitCodes.ConversionError, e.getMessage, e) }
      case (failed, _) => failed
    }

  private def names(opts: Map[String, String], key: String): List[String] =
    // A missing key gives Nil, and empty items are dropped; for example, "A,,B" gives List(A, B).
    opts.get(key).toList.flatMap(_.split(',')).filter(_.nonEmpty)

  /** A layer replacer by its class name; one that takes settings is built from the config. */
  private def layerReplacer(name: String, cfg: TaskConvertNetConfigImpl): LayerReplacer = name match {
    // Only this replacer needs settings, so it is built from the config's serialization map; every
    // other name is created by reflection without arguments.
    case "PlaceholderSerInfoReplacer" => PlaceholderSerInfoReplacer(cfg.placeholdersSerInfo)
    case _ => named[LayerReplacer]("layer replacer", name)
  }

  /** A new instance of the class `name` of the replacer packages that is a T and takes no arguments. */
  private def named[T](kind: String, name: String)(implicit t: ClassTag[T]): T =
    // Each package is tried in order, and Try drops a missing class or a class without a
    // no-argument constructor. Every package that has the class gets an instance before
    // collectFirst keeps the first one that is a T; the ClassTag makes `r: T` a runtime check.
    Seq("net.replace", "net.replace.quantization", "net.replace.flnreplacer")
      .flatMap(p => Try(Class.forName(s"altair.dnn.convert.$p.$name").getConstructor().newInstance()).toOption)
      .collectFirst { case r: T => r }
      .getOrElse(throw new IllegalArgumentException(s"unknown $kind: $name"))

  /** Splits the arguments into paths and `--key value` / `--flag` options. */
  private def parseArgs(args: List[String]): (List[String], Map[String, String]) = {
    // These options take no value; any other `--key` takes the next argument as its value.
    val flags = Set("persist-input", "vis", "insights", "debug", "netron")
    def loop(rest: List[String], paths: List[String], opts: Map[String, String]): (List[String], Map[String, String]) = rest match {
      case Nil => (paths.reverse, opts)
      // Flags are matched before valued keys, so "--vis out" keeps "out" as a path. For example,
      // "m out --vis --name n" gives paths m and out and opts vis -> "" and name -> n. A repeated
      // key keeps its last value, and a final valued key with no value after it falls through to
      // the path case.
      case s"--$key" :: tail if flags(key) => loop(tail, paths, opts + (key -> ""))
      case s"--$key" :: value :: tail => loop(tail, paths, opts + (key -> value))
      case path :: tail => loop(tail, path :: paths, opts)
    }
    loop(args, Nil, Map.empty)
  }
}
