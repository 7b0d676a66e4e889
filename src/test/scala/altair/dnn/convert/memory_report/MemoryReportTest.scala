package altair.dnn.convert.memory_report

import java.io.File
import java.nio.file.{Files, Path}

import altair.dnn.convert.TestNets.{allocate, cfg, convNet}
import com.google.gson.{JsonObject, JsonParser}
import conversion.MultiNetCfg
import k_common.{MemoryFormatter, MemoryUnits}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MemoryReportTest {
  @TempDir var dir: Path = _

  private val net = convNet()
  // The allocation does not depend on the chip's size; reserved memory is 64 bytes.
  private lazy val dynamic = allocate(net, cfg(dir.toFile))._2.allocationInfo.memory

  private def report(totalMemSize: Int): JsonObject = {
    val c = cfg(dir.toFile, totalMemSize = totalMemSize, suffix = "_r")
    MemoryReport(net, allocate(net, c)._2, c).writeToJson()
    val json = Files.readString(dir.resolve("net_MemoryReport_r.json"))
    JsonParser.parseString(json).getAsJsonObject.getAsJsonObject("Memory Report")
  }

  @Test def jsonReportHoldsTheNetworksMemoryFigures(): Unit = {
    // The 3x3x3x4 int8 filter takes 108 bytes, rounded up to 128.
    assertEquals(128, MemoryReport.getNetworkStaticMemorySize(net))
    val r = report(1 << 20)
    assertEquals(MemoryFormatter.get(dynamic), r.get("Runtime Memory Physical Size").getAsString)
    assertEquals("128 B", r.get("Model Memory Physical Size").getAsString)
    assertEquals(MemoryFormatter.get(dynamic + 128 + 64), r.get("Memory Usage").getAsString)
    assertTrue(r.get("Fit In Chip").getAsBoolean)
    assertEquals("net0", r.getAsJsonArray("Networks").get(0).getAsJsonObject.get("Hash").getAsString)
  }

  @Test def csvReportSumsTheMaxCutsLayerOuts(): Unit = {
    // The max cut holds conv and relu, 8x8x4 bytes each.
    val c = cfg(dir.toFile, suffix = "_r")
    MemoryReport(net, allocate(net, c)._2, c).writeToCsv()
    assertEquals("512 B", Files.readAllLines(dir.resolve("net_MemoryReport_r.csv")).get(2).split(", ")(4))
  }

  // An empty output folder is the working directory, for the single reports that are read too.
  @Test def multiReportReadsTheSingleReportsFromTheWorkingDirectory(): Unit = {
    val single = new File("single_MemoryReport_t.json")
    Files.writeString(single.toPath, """{"Memory Report": {"Networks": [{"Name": "single"}]}}""")
    try {
      val multi = MemoryReportMulti("multi", "_t", "", Map("single" -> new MultiNetCfg), List(1), List(2), 1, Nil, false, MemoryUnits.Human, 100, 0)
      assertTrue(multi.makeJsonReport().contains("\"single\""))
    } finally single.delete()
  }
}
