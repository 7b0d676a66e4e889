/*
 * Runs the DnnConvert command line end to end on the example models and on small nets saved to a
 * temporary directory, then reads back what it wrote: memory reports as JSON, the saved Fln net,
 * the visualisation file and the Netron text model. Each test gets its own TempDir. A run returns
 * 0 on success and the failing ExitCodes ordinal plus one on failure. An unknown allocator or
 * replacer name throws IllegalArgumentException instead of returning a code.
 */
package altair.dnn.convert.main

import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.convert.TestNets
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import uni_extensions.common.ExitCodes

import java.io.File
import java.nio.file.Files
import scala.jdk.CollectionConverters._

class DnnConvertTest {
  private val example = "examples/small_branch.um.pb"

  /**
   * Reads the whole file and parses it as a JSON object, so a file whose top level is not an
   * object fails here.
   */
  private def json(f: File) = JsonParser.parseString(Files.readString(f.toPath)).getAsJsonObject

  @Test def convertsTheExampleModel(@TempDir out: File): Unit = {
    assertEquals(0, DnnConvert.run(List(example, out.getPath, "--vis")))
    assertEquals("small_branch", json(new File(out, "small_branch_MemoryReport.json")).getAsJsonObject("Memory Report").get("Name").getAsString)
    // The Fln net saved before scheduling is reloaded to count its Flns, 16 for this example.
    assertEquals(16, FlnNetBuilder.loadUniPb(out, "small_branch_fln_net_without_schedule", txtFormat = false).flnGraph.nodes().size)
    // Gathers the allocation entries of every node's properties into one list; consts get no entry
    // in GraphData, so only placed outputs count.
    val allocations = json(new File(out, "small_branch_fln.json")).getAsJsonArray("nodes").asScala
      .flatMap(_.getAsJsonObject.getAsJsonObject("properties").getAsJsonArray("allocations").asScala)
    assertEquals(7, allocations.size)
  }

  @Test def convAllocatorPathAndARunFromItsSchedule(@TempDir out: File): Unit = {
    assertEquals(0, DnnConvert.run(List(example, out.getPath, "--allocator", "conv")))
    assertTrue(new File(out, "small_branch_with_allocation.um.pb").exists())
    val again = new File(out, "again")
    // A second run starts from the schedule model the first run wrote, into the subdirectory
    // "again", and must still produce a memory report.
    assertEquals(0, DnnConvert.run(List(new File(out, "small_branch_with_schedule.um.pb").getPath, again.getPath, "--from", "schedule")))
    assertTrue(new File(again, "small_branch_MemoryReport.json").exists())
    // An unknown allocator name is not turned into an exit code; it escapes as an exception.
    assertThrows(classOf[IllegalArgumentException], () => DnnConvert.run(List(example, out.getPath, "--allocator", "foo")))
  }

  /**
   * Layer kinds of the Fln net saved before scheduling, in the graph's node order.
   */
  private def kinds(dir: File, net: String) =
    FlnNetBuilder.loadUniPb(dir, s"${net}_fln_net_without_schedule", txtFormat = false).flnGraph.nodesVals().map(_.kind())

  @Test def namedLayerReplacersAndFlnPassesRunBeforeScheduling(@TempDir out: File): Unit = {
    import altair.dnn.convert.TestNets.{chain, e, in, info, ph}
    // Builds p -> sigmoid -> mul, with p also feeding mul's second input, so mul computes p times
    // sigmoid(p).
    val p = ph("p", 4, 4, 2)
    val sigmoid = new altair.dnn.common.model.layers.Sigmoid("s", in(p), info())
    val mul = new altair.dnn.common.model.layers.Mul("m", in(sigmoid, p), info())
    UniGraphBuilder.saveLayerNet(out.getPath, "sigmul", chain(p, sigmoid, mul)(e(p, mul, 1)))
    val model = new File(out, "sigmul.um.pb").getPath
    assertEquals(0, DnnConvert.run(List(model, out.getPath, "--replacers", "SigmoidMulReplacer")))
    // After SigmoidMulReplacer the sigmoid and mul are gone, and one Swish is left between the
    // placeholder and the output.
    assertEquals(List("Placeholder", "Swish", "Output"), kinds(out, "sigmul"))
    assertThrows(classOf[IllegalArgumentException], () => DnnConvert.run(List(model, out.getPath, "--replacers", "NoSuchReplacer")))
    // The example's placeholder has no serialisation info; the convolutions read another one, bridged by transforms.
    assertEquals(0, DnnConvert.run(List(example, out.getPath, "--fln-passes", "FlnPlaceholderReplacer,FlnTransformReplacer")))
    assertEquals(4, kinds(out, "small_branch").count(_ == "Transform"))
  }

  @Test def tilingSettingsTileTheRegionBeforeFusion(@TempDir out: File): Unit = {
    // Tiles the region from conv1 to relu1 before fusion; the other two numbers are passed as
    // given.
    assertEquals(0, DnnConvert.run(List(example, out.getPath, "--tile", "conv1,relu1,4,1")))
    assertEquals(4, kinds(out, "small_branch").count(_ == "StrideSlice"))
    // The net has four Conv2D Flns more than 3, that is seven in all.
    assertEquals(4, kinds(out, "small_branch").count(_ == "Conv2D") - 3)
    // A region start that names no layer fails the conversion rather than loading.
    assertEquals(ExitCodes.ConversionError.ordinal + 1, DnnConvert.run(List(example, out.getPath, "--tile", "nope,relu1,4,1")))
  }

  @Test def anEmptyGraphEndsWithLoadError(@TempDir out: File): Unit = {
    val model = new File(out, "empty.um.pb")
    // A model whose single graph has no nodes, written as JSON under the .um.pb name.
    Files.writeString(model.toPath, """{"graphs": [{"name": "empty", "networkId": "e", "axisConvention": "HWC", "metadata": {}, "nodes": []}]}""")
    assertEquals(ExitCodes.LoadError.ordinal + 1, DnnConvert.run(List(model.getPath, out.getPath)))
    // In a multi-network run the failing net ends the run before the reports are combined.
    assertEquals(ExitCodes.LoadError.ordinal + 1, DnnConvert.run(List(example, model.getPath, out.getPath)))
    // The example, listed first, has already been converted and has written its own report when
    // the empty model fails.
    assertTrue(new File(out, "small_branch_MemoryReport.json").exists())
    // Without --name the combined report would be named multi_net; the failure stops the run
    // before it is written.
    assertFalse(new File(out, "multi_net_MemoryReport.json").exists())
  }

  @Test def netronModelOfTheAllocatedNet(@TempDir out: File): Unit = {
    assertEquals(0, DnnConvert.run(List(example, out.getPath, "--netron")))
    val text = Files.readString(new File(out, "small_branch.pbtxt").toPath)
    // One node per Fln; the consts are no nodes of their own but blobs of the layers they feed.
    val flns = FlnNetBuilder.loadUniPb(out, "small_branch_fln_net_without_schedule", txtFormat = false).flnGraph.nodesVals()
    // Captures the name of each top-level "layer {" block; (?m) lets ^ match at every line start.
    val nodes = """(?m)^layer \{\n  name: "(\w+)"""".r.findAllMatchIn(text).map(_.group(1)).toList
    assertEquals(flns.filter(_.kind() != "Const").map(_.id()).sorted, nodes.sorted)
    assertTrue(text.contains("""name: "conv1"
        |  type: "Convolution"
        |  bottom: "input"
        |  top: "conv1"
        |    scale_param {
        |    "InputShapes": "16x16x3, 3x3x3x8, 8"
        |    "OutputShape": "16x16x8"""".stripMargin))
    // The conv's 3x3x3x8 filter blob has its dimensions written one per line.
    assertTrue(text.contains("dim: 3\n      dim: 3\n      dim: 3\n      dim: 8\n"))
    assertTrue(text.contains("RuntimeMemoryPhysicalSize: \"6.00 KB\""))
  }

  @Test def severalModelsMakeOneMultiNetworkReport(@TempDir out: File): Unit = {
    assertEquals(0, DnnConvert.run(List(example, "examples/small_chain.um.pb", out.getPath, "--name", "both")))
    val report = json(new File(out, "both_MemoryReport.json")).getAsJsonObject("Memory Report")
    val nets = report.getAsJsonArray("Networks").asScala.map(_.getAsJsonObject).toList
    def sizes(key: String) = nets.map(n => n.get("Name").getAsString -> n.get(key).getAsString)
    // Each network keeps its own sizes, in the order the models were given.
    assertEquals(List("small_branch" -> "6.00 KB", "small_chain" -> "4.00 KB"), sizes("Runtime Memory Physical Size"))
    assertEquals(List("small_branch" -> "1.00 KB", "small_chain" -> "256 B"), sizes("Model Memory Physical Size"))
    // The dynamic peak is the larger net's; the static memory adds up.
    assertEquals("6.00 KB", report.get("Runtime Memory Physical Size").getAsString)
    // The static sizes add up: 1.00 KB plus 256 B is 1.25 KB; the usage is that plus the 6.00 KB
    // dynamic peak, 7.25 KB.
    assertEquals("1.25 KB", report.get("Model Memory Physical Size").getAsString)
    assertEquals("7.25 KB", report.get("Memory Usage").getAsString)
    // Only the combined report is written; there are no per-network report files.
    assertEquals(List("both_MemoryReport.json"), out.list().filter(_.contains("MemoryReport")).toList)
  }

  @Test def memoryLimits(@TempDir out: File): Unit = {
    // The legacy allocator needs more than the heaviest cut on this net: 64 reserved + 128 static + 512 cut fit in 705 bytes.
    FlnNetBuilder.saveUniPb(TestNets.convNet(), out, "net", txtFormat = false)
    val model = new File(out, "net.um.pb").getPath
    assertEquals(ExitCodes.InsufficientMemoryAllocation.ordinal + 1, DnnConvert.run(List(model, out.getPath, "--total-mem", "705", "--reserved-mem", "64")))
    // The cut fits exactly in 704 bytes; the allocation still does not.
    assertEquals(ExitCodes.InsufficientMemoryAllocation.ordinal + 1, DnnConvert.run(List(model, out.getPath, "--total-mem", "704", "--reserved-mem", "64")))
    // 703 bytes is below 64 + 128 + 512 = 704, so even the heaviest cut does not fit, and a
    // different exit code is returned.
    assertEquals(ExitCodes.InsufficientMemory.ordinal + 1, DnnConvert.run(List(model, out.getPath, "--total-mem", "703", "--reserved-mem", "64")))
  }
}
