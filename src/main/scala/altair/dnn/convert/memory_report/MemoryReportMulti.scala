/*
 * Merges the memory reports already written for each net of a multi-net build into one report, in
 * JSON and in CSV. The Java-facing `create` converts its collections and builds the case class,
 * which derives each single-net report path from the config map's keys. `makeJsonReport` and
 * `CsvMultiReportBuilder` read those single-net files back and combine them with totals computed
 * from the passed runtime, static and reserved memory figures. The
 * `writeMultiAndDeleteSingleReports*` methods write the merged file first and only then delete the
 * single-net files the merge just read.
 */
package altair.dnn.convert.memory_report

import java.io.File

import altair.dnn.convert.memory_report.serializers.{
  MemoryReportSummarySerializer,
  MemoryReportTitleSerializer
}
import altair.dnn.convert.new_vis_graph.NewVisGraphUtils.writeFile
import com.google.gson.{GsonBuilder, JsonElement, JsonParser}
import conversion.MultiNetCfg
import k_common.{MemoryFormatter, MemoryUnits}
import memory.MemoryModel
import uni_extensions.logging.LoggingKt.Logger

import scala.jdk.CollectionConverters._
import scala.reflect.io.Path

object MemoryReportMulti {

  /**
   * Converts the Java collections into immutable Scala `Map` and `List` copies so the case class
   * holds no live Java views.
   */
  def create(multiNetName: String,
             suffix: String,
             outputDirPath: String,
             multiNetCfgMap: java.util.Map[String, MultiNetCfg],
             runtimeMems: java.util.List[Int],
             staticMems: java.util.List[Int],
             maxRuntimeMem: Int,
             correctedModels: java.util.List[MemoryModel],
             inputPersistence: Boolean,
             reportMemoryUnit: MemoryUnits,
             memSize: Int,
             reservedMem: Int) =
    MemoryReportMulti(
      multiNetName,
      suffix,
      outputDirPath,
      multiNetCfgMap.asScala.toMap,
      runtimeMems.asScala.toList,
      staticMems.asScala.toList,
      maxRuntimeMem,
      correctedModels.asScala.toList,
      inputPersistence,
      reportMemoryUnit,
      memSize,
      reservedMem
    )
}

case class MemoryReportMulti(multiNetName: String,
                             suffix: String,
                             outputDirPath: String,
                             multiNetCfgMap: Map[String, MultiNetCfg],
                             runtimeMems: List[Int],
                             staticMems: List[Int],
                             maxRuntimeMem: Int,
                             correctedModels: List[MemoryModel],
                             inputPersistence: Boolean,
                             reportMemoryUnit: MemoryUnits,
                             memSize: Int,
                             reservedMem: Int) {

  private val singleNetsPath =
    // These paths must match the names the single-net reports were written under. Nets appear in
    // the map's iteration order, which need not be the order of the original Java map.
    // An empty output directory means the current working directory, as for the writers.
    multiNetCfgMap.keys.map(netName => s"${if (outputDirPath.isEmpty) "." else outputDirPath}${File.separator}${netName}_MemoryReport$suffix")
  /**
   * Both lists come from the same iteration of the keys, so the JSON and CSV inputs list the nets
   * in the same order.
   */
  private val netsJsonPath: List[String] = singleNetsPath.map(_ + ".json").toList
  private val netsCsvPath: List[String] = singleNetsPath.map(_ + ".csv").toList

  /**
   * One formatter renders every size in the chosen unit, for both the JSON and the CSV report.
   */
  val mf = new MemoryFormatter(reportMemoryUnit)

  /**
   * Writing must come first because `makeJsonReport` reads the single-net files; a failed delete
   * only logs a warning, so the merged report is kept.
   */
  def writeMultiAndDeleteSingleReports(): Unit = {
    writeToJson()
    netsJsonPath.foreach(path =>
      try {
        Path(path).deleteRecursively()
      } catch {
        case _: Exception => Logger.warn("could not delete single net json files.")
    })
  }

  def writeToJson(): Unit = {
    val jsonMemoryReport = makeJsonReport()

    val dir = if (outputDirPath.isEmpty) "." else outputDirPath
    val file = s"${multiNetName}_MemoryReport$suffix.json"
    val fileFullPath = s"$dir${File.separator}$file"

    writeFile(new java.io.File(fileFullPath), jsonMemoryReport)
  }

  /**
   * Each single-net JSON file is read and parsed whole; a missing file or malformed JSON fails the
   * whole report.
   */
  def makeJsonReport(): String = {
    val netsRaw = netsJsonPath.map(loadNetRaw)
    val netsParsed = netsRaw.map(netRaw => JsonParser.parseString(netRaw))

    // Only fields marked with `@Expose` are written and nulls are kept; the two registered
    // serializers shape the summary and title objects.
    val gson = new GsonBuilder()
      .setPrettyPrinting()
      .excludeFieldsWithoutExposeAnnotation()
      .serializeNulls
      .disableHtmlEscaping
      .registerTypeAdapter(classOf[MemoryReportNetworkSummary], new MemoryReportSummarySerializer)
      .registerTypeAdapter(classOf[MemoryReportTitle], new MemoryReportTitleSerializer)
      .create

    def buildMultiNetReport(netsParsed: List[JsonElement]): MemoryReportNetworkSummary = {
      val netName = multiNetName
      // Nets share the runtime region, so its size is the largest single net's need, while static
      // memory is summed because every net keeps its own.
      val dynMem: Int = runtimeMems.max
      val dynMemStr = mf.format(dynMem)
      val staticMem = staticMems.sum
      val staticMemStr = mf.format(staticMem)
      val reservedMemory = mf.format(reservedMem)
      // For example, dynamic 400 + static 300 + reserved 50 gives 750 used.
      val memoryUsage: Int = dynMem + staticMem + reservedMem
      val totalMemoryOnChip: Int = memSize
      val totalMemory = mf.format(totalMemoryOnChip)
      val memoryUsageStr = mf.format(memoryUsage)
      // Rounds up: 750 of 1000 gives 75%, 751 gives 75.1 and so 76%. With `memSize` zero the
      // division yields infinity or NaN, which `toInt` turns into `Int.MaxValue` or 0.
      val memoryUtilization = Math.ceil((100.0 * memoryUsage) / totalMemoryOnChip).toInt
      val memoryUtilizationStr = memoryUtilization.toString + "%"
      val fitInChip = memoryUsage <= totalMemoryOnChip

      val netElements = netsParsed.toArray
      // Takes only the first entry of each single-net report's `netElements` array, under its
      // `memoryReport` object; a report missing either key throws here.
      val networkElements: Array[JsonElement] = netElements
        .map(
          net =>
            net.getAsJsonObject
              .get(MemoryReportConsts.memoryReport)
              .getAsJsonObject
              .get(MemoryReportConsts.netElements)
              .getAsJsonArray
              .get(0))

      MemoryReportNetworkSummary(
        netName,
        dynMemStr,
        staticMemStr,
        reservedMemory,
        totalMemory,
        memoryUsageStr,
        memoryUtilizationStr,
        fitInChip,
        inputPersistence,
        Array.empty,
        networkElements
      )

    }

    // The summary is wrapped in a title object, which becomes the top level of the JSON.
    gson.toJson(
      altair.dnn.convert.memory_report.MemoryReportTitle(buildMultiNetReport(netsParsed))
    )
  }

  /**
   * Reads the entire file into one string and closes the source afterwards.
   */
  private def loadNetRaw(path: String): String = {
    val source = scala.io.Source.fromFile(path)
    val str = source.mkString
    source.close()
    str
  }

  /**
   * As with JSON, the merged CSV is written before the single-net CSV files it embeds are deleted.
   */
  def writeMultiAndDeleteSingleReportsCsv(): Unit = {
    writeToCsv()
    netsCsvPath.foreach(path =>
      try {
        Path(path).deleteRecursively()
      } catch {
        case _: Exception => Logger.warn("could not delete single net csv files.")
    })
  }

  def writeToCsv(): Unit = {
    val csvMemoryReport = CsvMultiReportBuilder().build

    val dir = if (outputDirPath.isEmpty) "." else outputDirPath
    val file = s"${multiNetName}_MemoryReport$suffix.csv"
    val fileFullPath = s"$dir${File.separator}$file"

    writeFile(new java.io.File(fileFullPath), csvMemoryReport)
  }

  /**
   * Nested so that it can use the outer report's memory figures, formatter and single-net CSV
   * paths.
   */
  case class CsvMultiReportBuilder() {

    def build: String = buildMultiNetReport().toCsv()

    def buildMultiNetReport(): MultiNetReport = {
      val dynMemPhys = mf.format(runtimeMems.max)
      // Logical dynamic size is left blank; only the logical static size is computed.
      val dynMemLog = ""
      val staticMemPhys = mf.format(staticMems.sum)
      // Logical static size counts elements, not bytes: two const entries shaped 3x4 and 10 give
      // 12 + 10 = 22 for that model.
      val logicalStaticMemorySize = correctedModels
        .map(m => m.constEntries.asScala.map(entry => entry.shape.product).sum)
        .sum
      val staticMemLog = mf.format(logicalStaticMemorySize)
      val reservedMemory = mf.format(reservedMem)
      // `maxBy` throws when `correctedModels` is empty; on ties the first model in list order is
      // named.
      val maxDynamicMemoryNet = correctedModels.maxBy(_.allocInfo.memory).netInfo.name
      val maxStaticMemoryNet = correctedModels.maxBy(_.allocInfo.coefficientsSize).netInfo.name

      // Resolves to the `MemoryModel` overload of `apply` in the companion below, which formats
      // each model's own allocation sizes.
      val netElementsSummary = correctedModels
        .map(MemoryReportMultiNetElement.apply)
        .toArray

      MultiNetReport(
        multiNetName,
        dynMemPhys,
        dynMemLog,
        staticMemPhys,
        staticMemLog,
        reservedMemory,
        maxDynamicMemoryNet,
        maxStaticMemoryNet,
        netElementsSummary
      )

    }

    case class MultiNetReport(multiNetName: String,
                              dynamicMemPhysical: String,
                              dynamicMemLogical: String,
                              staticMemPhysical: String,
                              staticMemLogical: String,
                              reservedMemory: String,
                              maxDynamicMemoryNet: String,
                              maxStaticMemoryNet: String,
                              netElementsSummary: Array[MemoryReportMultiNetElement]) {

      def toCsv(): String = {
        val line0 = s"MultiNetworkSummary"
        val line1 =
          s"NetName, DynamicMemoryPhysicalSize, DynamicMemoryLogicalSize, StaticMemoryPhysicalSize, StaticMemoryLogicalSize, ReservedMemory," +
            s"MaxDynamicMemoryNet, MaxStaticMemoryNet"
        val line2 = Seq(
          multiNetName,
          dynamicMemPhysical,
          dynamicMemLogical,
          staticMemPhysical,
          staticMemLogical,
          reservedMemory,
          maxDynamicMemoryNet,
          maxStaticMemoryNet
        ).mkString(", ")

        val netElementsTitle = s"NetElementsSummary"
        // The header text is the same in every element, so it is taken from the first one; an
        // empty array throws here.
        val elementProperties = netElementsSummary.head.properties
        val elementsValueLines = netElementsSummary.map(net => net.values)
        val netElementsSummaryLines: Seq[String] = Seq(netElementsTitle, elementProperties) ++ elementsValueLines

        val lines: Seq[String] = Seq(line0, line1, line2) ++ netElementsSummaryLines
        val netsCsvRaw: Seq[String] = netsCsvPath.map(loadNetRaw)
        // The summary lines are followed by a blank line and then the raw single-net CSV contents,
        // one file after another in path order.
        lines.mkString("\n") + "\n\n" + netsCsvRaw.mkString("\n")
      }
    }

    /**
     * `properties` is the fixed CSV header and `values` is this net's row, so the two line up
     * column by column.
     */
    case class MemoryReportMultiNetElement(id: String, name: String, dynamicMem: String, staticMem: String) {
      val properties = "ID, Net, DynamicMemoryPhysicalSize, StaticMemoryPhysicalSize"
      val values = Seq(id, name, dynamicMem, staticMem).mkString(", ")
    }

    private object MemoryReportMultiNetElement {

      /**
       * The dynamic size comes from `allocInfo.memory` and the static size from
       * `allocInfo.coefficientsSize`, the same fields used to pick the max nets above.
       */
      def apply(netModel: MemoryModel): MemoryReportMultiNetElement = {
        val id = netModel.netInfo.networkId
        val name = netModel.netInfo.name
        val dynamicMem = mf.format(netModel.allocInfo.memory)
        val staticMem = mf.format(netModel.allocInfo.coefficientsSize)
        MemoryReportMultiNetElement(id, name, dynamicMem, staticMem)
      }

    }

  }

}
