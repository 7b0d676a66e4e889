/*
 * Builds a memory report for one converted net, joining per-layer static sizes from the FlnNet
 * with the dynamic allocation held in the AllocatorResult and the limits in the config. The result
 * is written as JSON or as CSV under the configured output directory. The JSON path builds a
 * single summary and serializes it with Gson and custom adapters. The CSV path builds per-fln
 * rows, const-fln rows and a network summary that names the largest cut, then joins them into
 * sections. Every size passes through one MemoryFormatter set by the configured unit.
 */
package altair.dnn.convert.memory_report

import java.io.File

import altair.dnn.common.model.net.{Fln, FlnEdge, FlnNet, SingletonFln}
import altair.dnn.convert.new_vis_graph.NewVisGraphUtils
import altair.graph.lib.graph.Node
import com.google.gson.GsonBuilder
import altair.dnn.common.model.layers._
import k_common.FileTools.absoluteDir
import k_common.MemoryFormatter
import conversion.TaskConvertNetConfig
import uni_extensions.common.allocation.{AllocatorResult, CutData}

import scala.jdk.CollectionConverters._

/**
 * Memory Report - output will be delivered as a json or csv file.
 */
object MemoryReport {
  //Sums the static memory size of all layers in the net
  def getNetworkStaticMemorySize(flnNet: FlnNet): Int = flnNet.flnGraph.nodesVals.foldLeft(0) { case (flnTotal, fln) =>
    // For each fln, adds calcStaticSize of every layer in nodesByOrder to the running total; a
    // graph with no nodes yields 0.
    flnTotal + fln.nodesByOrder.foldLeft(0) { case (res, layer) => res + flnNet.calcStaticSize(layer) }
  }
}

case class MemoryReport(flnNet: FlnNet, allocatorResult: AllocatorResult, cfg: TaskConvertNetConfig) {

  def outputPath(reportName: String, subDir: String, extension: String) =
    // Builds outputDir/subDir/<net name>_<reportName><suffix>.<extension>; an empty subDir leaves
    // a double slash, e.g. "out//net_MemoryReport.json" when the net is named "net" and the suffix
    // is empty.
    new File(s"${absoluteOutputDir}/$subDir/${flnNet.name}_${reportName}${cfg.outputSuffix}.$extension")

  /**
   * Shared by both report paths, so JSON and CSV sizes are shown in the same unit.
   */
  val mf = MemoryFormatter(cfg.reportMemoryUnit)

  def writeToJson(): Unit = {
    val jsonMemoryReport = makeJsonReport()
    val fileFullPath = outputPath("MemoryReport", "", "json")
    // The file name does not depend on the format's content, so repeated calls overwrite the same
    // file.
    NewVisGraphUtils.writeFile(fileFullPath, jsonMemoryReport)
  }

  def writeToCsv(): Unit = {
    // Constructing the builder already computes all rows and the summary; build only joins the
    // strings.
    val csvMemoryReport = CsvReportBuilder().build
    val fileFullPath = outputPath("MemoryReport", "", "csv")
    NewVisGraphUtils.writeFile(fileFullPath, csvMemoryReport)
  }

  import altair.dnn.convert.memory_report.serializers._

  /**
   * A def like outputPath can read this val even though it is declared later, because outputPath
   * only runs after construction ends.
   */
  val absoluteOutputDir = {
    absoluteDir(cfg.outputDir)
  }

  def getMemoryUsage = {
    // The dynamic total comes from the allocator, while the static total is summed from the
    // layers.
    val dynMem = allocatorResult.allocationInfo.memory
    val staticMem = MemoryReport.getNetworkStaticMemorySize(flnNet)
    // Usage adds reserved memory to static and dynamic memory; the chip capacity is passed
    // alongside for comparison.
    insights.MemoryUsage(staticMem, dynMem, dynMem + staticMem + cfg.reservedMem, cfg.totalMemSize)
  }

  def makeJsonReport(): String = {
    // Only fields marked with Expose are written, nulls are kept as JSON nulls, and characters
    // such as < are left unescaped; the three registered adapters decide the layout of the title,
    // summary and network objects.
    val gson = new GsonBuilder()
      .setPrettyPrinting()
      .excludeFieldsWithoutExposeAnnotation()
      .serializeNulls()
      .disableHtmlEscaping()
      .registerTypeAdapter(classOf[MemoryReportTitle], new MemoryReportTitleSerializer)
      .registerTypeAdapter(classOf[MemoryReportNetworkSummary], new MemoryReportSummarySerializer)
      .registerTypeAdapter(classOf[MemoryReportNetwork], new MemoryReportNetworkSerializer)
      .create()

    def buildMemoryReportSummary: MemoryReportNetworkSummary = {
      val netId = flnNet.networkId
      val netName = flnNet.name
      val dynMem = allocatorResult.allocationInfo.memory
      val dynMemStr = mf.format(dynMem)
      val staticMem = MemoryReport.getNetworkStaticMemorySize(flnNet)
      val staticMemStr = mf.format(staticMem)
      val inputPersistence: Boolean = cfg.inputPersistency
      // The cost counts only Placeholder layers held directly by SingletonFln nodes, summing their
      // dynamic sizes; with persistence off it is the formatted zero.
      val inputPersistenceCost: String = if (inputPersistence) {
        val layers = flnNet.flnGraph.nodesVals.collect {
          case sfln: SingletonFln => sfln.layer
        }
        val placeholders = layers.collect { case layer: Placeholder => layer }
        mf.format(placeholders.map(l => flnNet.calcDynamicSize(l)).sum)
      } else {
        mf.format(0)
      }
      val reservedMemory = mf.format(cfg.reservedMem)
      val totalMemoryVal = cfg.totalMemSize
      val totalMemory = mf.format(totalMemoryVal)
      val memoryUsage = dynMem + staticMem + cfg.reservedMem
      val memoryUsageStr = mf.format(memoryUsage)
      // The percentage is rounded up, e.g. usage 301 of 1000 gives 30.1, printed as "31%".
      val memoryUtilization = Math.ceil(100.0 * memoryUsage / totalMemoryVal).toInt
      val memoryUtilizationStr = s"$memoryUtilization%"

      // The comparison is inclusive, so usage exactly equal to the capacity still counts as
      // fitting.
      val fitInChip: Boolean = memoryUsage <= totalMemoryVal
      // Holds one element, describing this net only.
      val networkElements = Array(MemoryReportNetwork(netId, netName, dynMemStr, staticMemStr, inputPersistenceCost))
      // This summary type takes ten fields and comes from the serializers import, not from the
      // thirteen-field class nested in the CSV builder.
      MemoryReportNetworkSummary(netName, dynMemStr, staticMemStr, reservedMemory, totalMemory,
        memoryUsageStr, memoryUtilizationStr, fitInChip, inputPersistence, networkElements)
    }

    gson.toJson(MemoryReportTitle(buildMemoryReportSummary))
  }

  /**
   * Collects every section of the CSV report. Its vals are initialized top to bottom when it is
   * constructed.
   */
  private case class CsvReportBuilder() {

    lazy val flnIdToCutMap: Map[String, Int] = {
      // Keys are cut ids, which physicalCutSize matches against fln ids; if an id repeats, toMap
      // keeps the last size.
      allocatorResult.cutData.asScala.map(x => (x.layerCutId, x.cutSize)).toMap
    }

    def physicalCutSize(fln: Fln): Int = {
      // A fln with no cut of the same id reports a cut size of 0.
      flnIdToCutMap.getOrElse(fln.id, 0)
    }

    def flnDynamicMemorySize(fln: Fln): Int =
      fln.nodesByOrder.map(l => flnNet.calcDynamicSize(l)).sum

    def flnInputDynamicMemorySize(fln: Fln): Int = {
      flnInputs(fln).map(in => flnNet.dynamicMemSize(in)).sum
    }

    def flnStaticMemorySize(fln: Fln): Int = fln.nodesByOrder.map(l => flnNet.calcStaticSize(l)).sum

    def flnInputStaticMemorySize(fln: Fln): Int = flnInputs(fln).map(in => flnNet.staticMemSize(in)).sum

    def flnInputs(fln: Fln) = {
      // Takes the source layer outputs of incoming FlnEdges; distinct makes one output feeding
      // several edges count once in the input sums.
      flnNet.flnGraph.inEdges(Node(fln)).collect { case e: FlnEdge => e.sourceLayerOut }.distinct
    }

    def flnLogicalMemorySize(fln: Fln): Int = {
      calculateLogicalSize(Node(fln))
    }

    /**
     * Sums logicalSize over the distinct layer outputs on outgoing edges, so a fln with no
     * outgoing FlnEdge has a logical size of 0.
     */
    def calculateLogicalSize(node: Node[Fln]): Int = {
      val outEdges = flnNet.flnGraph.outEdges(node)
      outEdges.collect { case e: FlnEdge => e.sourceLayerOut }.distinct.map(x => x.logicalSize).sum
    }

    def flnInputLogicalMemorySize(fln: Fln): Int = {
      flnInputs(fln).map(in => in.logicalSize).sum
    }

    //Separates out the graph nodes into relevant categories, and orders them
    val flnList: List[Fln] = {
      // The sort ignores case, e.g. "Conv2" comes before "relu1", which fixes the row order of the
      // FlnList section.
      flnNet.flnGraph.nodes.map(x => x.t).sortWith((a, b) => a.id.toLowerCase < b.id.toLowerCase)
    }
    val constFlnList: List[SingletonFln] = {
      // A const fln is a SingletonFln whose single layer is a Const.
      flnList.collect { case f: SingletonFln => f }.filter(flnSingle => flnSingle.layer.isInstanceOf[Const])
    }
    val constFlns: Array[MemoryReportConstFlnSkeleton] = {
      constFlnList.map(c => MemoryReportConstFlnSkeleton(c)).toArray
    }
    val dynamicFlns: Array[MemoryReportFlnSkeleton] = {
      // Every fln that is not a const lands here, including non-singleton flns.
      flnList.diff(constFlnList).map(f => MemoryReportFlnSkeleton(f)).toArray
    }

    def buildMemoryReportNetworkSummary(): MemoryReportNetworkSummary = {
      val netId = flnNet.networkId
      val netName = flnNet.name
      // Picks the cut with the largest cutSize; an empty cutData makes maxBy throw.
      val maxCut = allocatorResult.cutData.asScala.maxBy(_.cutSize)
      val maxCutSkeleton = MemoryReportGraphCutSkeleton(maxCut)

      val dynMemPhys = mf.format(allocatorResult.allocationInfo.memory)

      val los = maxCut.layerOuts.asScala.toList
      // Cut entries whose id is not in layerOutIdToLo become None and are sized by the default
      // scratch shape below.
      val losOpt = los.map { cutLayerOut =>
        if (flnNet.layerOutIdToLo.contains(cutLayerOut.layerOutTId))
          Some(flnNet.layerOutIdToLo(cutLayerOut.layerOutTId))
        else
          None
      }

      // The logical size is the element count of each shape, e.g. shapes 1x8x8x4 and 1x4x4x2 give
      // 256 + 32 = 288.
      val dynMemLogInt = losOpt.map {
        case Some(v) => v.shape.product
        case _ => Scratch.defaultScratchShape.product
      }.sum

      val dynMemLog = mf.format(dynMemLogInt)
      val memOnChip = mf.format(cfg.totalMemSize)
      // Physical bytes over logical elements with two decimals, e.g. 576 / 288 prints "2.00".
      val dynPhysToLogRatio = "%2.2f".format(allocatorResult.allocationInfo.memory/dynMemLogInt.toDouble)

      val staticMemPhys = mf.format(MemoryReport.getNetworkStaticMemorySize(flnNet))

      // The logical static figure covers const flns only, using the outgoing logical size of each.
      val staticMemLog = mf.format(constFlnList.map(x => flnLogicalMemorySize(x)).sum)

      val inputPersistence: Boolean = cfg.inputPersistency
      val inputPersistenceCost: String = if (inputPersistence) {
        val layers = flnNet.flnGraph.nodesVals.collect {
          case sfln: SingletonFln => sfln.layer
        }
        val placeholders = layers.collect { case layer: Placeholder => layer }
        mf.format(placeholders.map(l => flnNet.calcDynamicSize(l)).sum)
      } else {
        mf.format(0)
      }
      val reservedMemory = mf.format(cfg.reservedMem)

      val topFln = if (flnList.nonEmpty) {
        // Sorting ascending by dynamic size and then reversing means that on a tie the fln later
        // in id order wins, e.g. "b" over "a" when both are 10.
        MemoryReportFlnSkeleton(flnList.map(fln => fln -> flnNet.calcDynamicSize(fln)).sortBy(_._2).reverse.head._1)
      } else {
        MemoryReportFlnSkeleton.empty()
      }
      MemoryReportNetworkSummary(netId, netName,
        staticMemLog, staticMemPhys,
        dynMemLog, dynMemPhys, dynPhysToLogRatio,
        memOnChip, inputPersistence, inputPersistenceCost, reservedMemory,
        topFln, maxCutSkeleton)
    }

    /**
     * The layout is the summary, a blank line, the FlnList section, a blank line, then the
     * ConstList section; each section is a title, a header row and one row per fln.
     */
    case class MemoryReportBuild(memoryReportNetworkSummary: MemoryReportNetworkSummary,
                                 flns: Array[MemoryReportFlnSkeleton],
                                 consts: Array[MemoryReportConstFlnSkeleton]) {
      val flnsTitle: String = "FlnList"
      val flnsProperties: String = MemoryReportFlnSkeleton.headline
      val flnsValueLines: Array[String] = flns.map(fln => fln.values)

      val constsTitle: String = "ConstList"
      val constsProperties: String = MemoryReportConstFlnSkeleton.headline
      val constsValueLines: Array[String] = consts.map(const => const.values)

      def toCsv(): String = {
        s"${memoryReportNetworkSummary.toCsv()}\n" +
          s"\n" +
          s"${flnsTitle}\n" +
          s"${flnsProperties}\n" +
          s"${flnsValueLines.mkString("\n")}\n" +
          s"\n" +
          s"${constsTitle}\n" +
          s"${constsProperties}\n" +
          s"${constsValueLines.mkString("\n")}\n"
      }
    }

    case class MemoryReportCutElement(id: String, size: String) {
      override def toString: String = s"${this.id} : ${size}"
    }

    case class MemoryReportGraphCutSkeleton(id: String, size: String, elements: Array[MemoryReportCutElement]) {

      val headline = s"ID, MemorySize"
      val values = (Seq(id, size)).mkString(", ")
      /**
       * Element rows are joined by a bare comma, unlike the ", " used in the id and size row.
       */
      val elementsLines: List[String] = List("CutElements", "ID,Size") ++ elements.map(m => s"${m.id},${m.size}")
      val lines = List(headline, values) ++ elementsLines

      def toCsv(): String = {
        lines.mkString("\n")
      }
    }

    object MemoryReportGraphCutSkeleton {
      def apply(cut: altair.dnn.convert.mem.allocation.CutLike): MemoryReportGraphCutSkeleton = {
        // The cut id is the id of the first operation in order, or an empty string when there are
        // no operations.
        val id = if (cut.layers.operationsOrder.nonEmpty) cut.layers.operationsOrder.head.t.id else ""
        // Elements are keyed by tensor id as text and sorted as strings, so "10" sorts before "9";
        // layerOut.get throws if an element has no layer output.
        val elements = cut.memElements.elements.map(te => MemoryReportCutElement(te.t.layerOut.get.tensorId.toString, mf.format(te.t.size))).toArray.sortBy(_.id)
        MemoryReportGraphCutSkeleton(id, mf.format(cut.memElements.weight), elements)
      }

      def apply(cut: CutData): MemoryReportGraphCutSkeleton = {
        val id = cut.layerCutId
        // Cut data already carries its id and element sizes, so no graph lookup is needed.
        val elements = cut.layerOuts.asScala.map(te => MemoryReportCutElement(te.layerOutTId, mf.format(te.size))).toList.sortBy(_.id)
        MemoryReportGraphCutSkeleton(id, mf.format(cut.cutSize), elements.toArray)
      }
    }

    case class MemoryReportConstFlnSkeleton(id: String,
                                            logicalMemorySize: String, staticMemorySize: String,
                                            cutMemorySize: String,
                                            targetType: String) {
      /**
       * Static size is written before logical size, matching the headline rather than the
       * constructor order.
       */
      val values: String = (Seq(id, staticMemorySize,
        logicalMemorySize, cutMemorySize,
        targetType)).mkString(", ")
      val lines = List(MemoryReportConstFlnSkeleton.headline, values)

      def toCsv(): String = {
        lines.mkString("\n")
      }
    }
    object MemoryReportConstFlnSkeleton {
      val headline: String = s"ID, StaticMemorySize, LogicalMemorySize, CutMemorySize, TargetLayerType"

      def apply(fln: Fln): MemoryReportConstFlnSkeleton = {

        val logicalMemorySize = mf.format(flnLogicalMemorySize(fln))
        val staticMemorySize = mf.format(flnStaticMemorySize(fln))
        val cutMemorySize = mf.format(physicalCutSize(fln))

        // Lists the distinct kinds of the layers this const feeds, joined by " ,".
        val targetType = flnNet.flnGraph.children(Node(fln)).map(x => x.t.kind).distinct.mkString(" ,")
        MemoryReportConstFlnSkeleton(fln.id,
          logicalMemorySize, staticMemorySize,
          cutMemorySize, targetType)
      }
    }

    case class MemoryReportFlnSkeleton(id: String, dynamicMemorySize: String, logicalMemorySize: String, staticMemorySize: String,
                                       inDynamicMemorySize: String, inLogicalMemorySize: String, inStaticMemorySize: String,
                                       cutMemorySize: String) {
      /**
       * The column order matches headline; keep both in step when adding a field.
       */
      val values: String = (List(id,
        dynamicMemorySize,
        logicalMemorySize,
        staticMemorySize,
        inDynamicMemorySize,
        inLogicalMemorySize,
        inStaticMemorySize,
        cutMemorySize)).mkString(", ")
      val lines = List(MemoryReportFlnSkeleton.headline, values)

      def toCsv(): String = {
        lines.mkString("\n")
      }
    }

    object MemoryReportFlnSkeleton {
      val headline: String = s"ID, OutputDynamicMemorySize, OutputLogicalMemorySize, OutputStaticMemorySize, InputDynamicMemorySize, InputLogicalMemorySize, InputStaticMemorySize, CutMemorySize"

      /**
       * Used as the top fln when the net has no flns, giving a row of empty cells.
       */
      def empty(): MemoryReportFlnSkeleton = MemoryReportFlnSkeleton("", "", "", "", "", "", "", "")

      def apply(fln: Fln): MemoryReportFlnSkeleton = {
        val dynamicMemorySize = mf.format(flnDynamicMemorySize(fln))
        val logicalMemorySize = mf.format(flnLogicalMemorySize(fln))
        val staticMemorySize = mf.format(flnStaticMemorySize(fln))
        val inputsDynamicMemorySize = mf.format(flnInputDynamicMemorySize(fln))
        val inputsLogicalMemorySize = mf.format(flnInputLogicalMemorySize(fln))
        val inputsStaticMemorySize = mf.format(flnInputStaticMemorySize(fln))
        val cutMemorySize = mf.format(physicalCutSize(fln))
        MemoryReportFlnSkeleton(fln.id, dynamicMemorySize, logicalMemorySize,
          staticMemorySize, inputsDynamicMemorySize, inputsLogicalMemorySize,
          inputsStaticMemorySize,
          cutMemorySize)
      }
    }

    case class MemoryReportNetworkSummary(id: String, netName: String, staticMemLogical: String, staticMemPhysical: String, dynamicMemLogical: String,
                                          dynamicMemPhysical: String, dynamicPhysicalToLogical: String,
                                          totalMemoryOnChip: String,
                                          inputPersistent: Boolean, inputPersistenceCost: String,
                                          reservedMemory: String, topFln: MemoryReportFlnSkeleton, topCut: MemoryReportGraphCutSkeleton) {
      def toCsv(): String = {
        val line0 = s"NetworkSummary"
        val line1 = s"ID, NetName, StaticLogicalMemorySize, StaticPhysicalMemorySize, DynamicLogicalMemorySize, DynamicPhysicalMemorySize, PhysicalToLogicalRatio," +
          s"InputPersistent, InputPersistenceCost, ReservedMemory, TotalMemoryAvailableOnChip"
        // The column order matches line1; the boolean prints as true or false.
        val line2 = List(id, netName,
          staticMemLogical, staticMemPhysical,
          dynamicMemLogical, dynamicMemPhysical, dynamicPhysicalToLogical,
          inputPersistent, inputPersistenceCost, reservedMemory, totalMemoryOnChip).mkString(", ")

        val topFlnTitle = s"TopFln"
        // The top-fln and max-cut blocks each carry their own header row below their title.
        val topFlnValues = topFln.toCsv()

        val topCutTitle = s"MaxMemoryCut"
        val topCutValues = topCut.toCsv()
        val lines = List(line0, line1, line2,
          topFlnTitle, topFlnValues,
          topCutTitle, topCutValues)
        lines.mkString("\n")
      }
    }

    def build: String = {
      // Reuses the summary computed at construction, so calling build repeatedly recomputes
      // nothing.
      MemoryReportBuild(memoryReportNetworkSummary, dynamicFlns, constFlns).toCsv()
    }

    /**
     * Declared after flnList, constFlnList and the other vals so that all of them are set when
     * this runs during construction; moved earlier, it would read them while still null.
     */
    val memoryReportNetworkSummary = buildMemoryReportNetworkSummary()

  }
}
