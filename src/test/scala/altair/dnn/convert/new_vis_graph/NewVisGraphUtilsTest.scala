/*
 * Checks the JSON graph files NewVisGraphUtils writes for an allocated conv net. writeFln must
 * emit one node per Fln, carrying its schedule step, cut size, allocation addresses, IO shapes
 * and, for consts, static memory. writeScheduledFln must append the schedule index to every label
 * except a const's. The expected values come from the same schedule and allocation the writer
 * receives, not from fixed numbers, apart from the shape and the filter's size.
 */
package altair.dnn.convert.new_vis_graph

import java.nio.file.{Files, Path}

import altair.dnn.common.model.net.Fln
import altair.dnn.convert.TestNets
import com.google.gson.{JsonObject, JsonParser}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.jdk.CollectionConverters._

class NewVisGraphUtilsTest {
  /**
   * A var because JUnit injects the temp dir into the field after the instance is built.
   */
  @TempDir var dir: Path = _

  private val net = TestNets.convNet()
  /**
   * Lazy so that dir is read only inside a test, after injection. Evaluated at construction, dir
   * would still be null.
   */
  private lazy val cfg = TestNets.cfg(dir.toFile)
  /**
   * Scheduling and allocation run on first use and are then shared by the assertions of one test.
   */
  private lazy val (schedule, allocated) = TestNets.allocate(net, cfg)

  /**
   * Parses a written file from dir and pairs each node's "name" with its JSON object.
   */
  private def nodesOf(file: String): List[(String, JsonObject)] = {
    val json = JsonParser.parseString(Files.readString(dir.resolve(file))).getAsJsonObject
    json.getAsJsonArray("nodes").asScala.toList.map(_.getAsJsonObject).map(n => n.get("name").getAsString -> n)
  }

  @Test def writeFlnWritesEachFlnWithItsScheduleAndAllocation(): Unit = {
    val file = NewVisGraphUtils.writeFln(net, allocated, dir.toFile, "_t", cfg)
    // The writer returns only the file name, built from the net name, "_fln" and the suffix.
    assertEquals("net_fln_t.json", file)
    val nodeList = nodesOf(file)
    assertEquals(net.flnGraph.nodes.map(_.t.id).sorted, nodeList.map(_._1).sorted)
    val nodes = nodeList.toMap

    val conv = nodes("conv").getAsJsonObject("properties")
    val cut = allocated.cutData.asScala.find(_.layerCutId == "conv").get
    val placed = allocated.allocationData.asScala.find(_.layerOutId == "conv").get
    assertEquals(cut.index, conv.get("scheduleStep").getAsInt)
    assertEquals(s"${cut.cutSize} B", conv.get("cutSize").getAsString)
    val allocation = conv.getAsJsonArray("allocations").get(0).getAsJsonObject
    assertEquals(placed.addr, allocation.get("addr").getAsInt)
    assertEquals("8x8x4", conv.getAsJsonObject("IO_Properties").getAsJsonObject("conv").get("shape").getAsString)
    // The const has no runtime allocation but its static memory.
    val filter = nodes("filter").getAsJsonObject("properties")
    assertEquals(0, filter.getAsJsonArray("allocations").size)
    // The filter const has no allocations, but its static memory is reported as "128 B".
    assertEquals("128 B", filter.get("staticMemory").getAsString)
  }

  @Test def scheduledLabelsCarryTheStepExceptOnConsts(): Unit = {
    // The step function passed in is the Fln's position in the schedule, the same index checked at
    // 322.
    val file = NewVisGraphUtils.writeScheduledFln(net, allocated, (fln: Fln) => schedule.schedule.indexOf(fln), dir.toFile, "_schedule", cfg)
    val nodes = nodesOf(file).toMap
    assertEquals(s"Conv2D [${schedule.schedule.map(_.id).indexOf("conv")}]", nodes("conv").get("label").getAsString)
    assertEquals("Const", nodes("filter").get("label").getAsString)
  }
}
