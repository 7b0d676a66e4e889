/*
 * Checks the JSON that Gson writes for the memory report types once their custom serializers are
 * registered. One test serializes a title wrapping a summary with one network and reads the named
 * fields back from the "Memory Report" object. The other checks that a summary given ready-made
 * JSON elements writes those elements as its "Networks" array.
 */
package altair.dnn.convert.memory_report

import altair.dnn.convert.memory_report.serializers.{MemoryReportNetworkSerializer, MemoryReportSummarySerializer, MemoryReportTitleSerializer}
import com.google.gson.{GsonBuilder, JsonParser}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MemoryReportSerializersTest {
  /**
   * Each adapter is registered for its exact class, so toJson of a title, a summary or a network
   * goes through the matching serializer.
   */
  private val gson = new GsonBuilder()
    .registerTypeAdapter(classOf[MemoryReportTitle], new MemoryReportTitleSerializer)
    .registerTypeAdapter(classOf[MemoryReportNetworkSummary], new MemoryReportSummarySerializer)
    .registerTypeAdapter(classOf[MemoryReportNetwork], new MemoryReportNetworkSerializer)
    .create()

  @Test def titleAndSummaryBecomeTheReportsJsonFields(): Unit = {
    val net = MemoryReportNetwork("h1", "net1", "100", "20", "5")
    // The asserts below pin the positional strings to fields: "100" is the runtime size, "20" the
    // model size and "1000" the memory available on chip.
    val summary = MemoryReportNetworkSummary("net1", "100", "20", "8", "1000", "128", "12.8%", fitInChip = true, inputPersistent = false, Array(net))
    val json = JsonParser.parseString(gson.toJson(MemoryReportTitle(summary))).getAsJsonObject.getAsJsonObject("Memory Report")
    assertEquals("net1", json.get("Name").getAsString)
    assertEquals("100", json.get("Runtime Memory Physical Size").getAsString)
    assertEquals("20", json.get("Model Memory Physical Size").getAsString)
    assertEquals("1000", json.get("Total Memory Available On Chip").getAsString)
    assertTrue(json.get("Fit In Chip").getAsBoolean)
    val network = json.getAsJsonArray("Networks").get(0).getAsJsonObject
    assertEquals("h1", network.get("Hash").getAsString)
    assertEquals("5", network.get("Input Persistence Cost").getAsString)
  }

  @Test def summaryWithoutNetworksWritesTheJsonElements(): Unit = {
    val element = JsonParser.parseString("""{"Name":"other"}""")
    val summary = MemoryReportNetworkSummary("multi", "1", "2", "3", "4", "5", "6", fitInChip = false, inputPersistent = true, networkElementsJson = Array(element))
    val json = JsonParser.parseString(gson.toJson(summary)).getAsJsonObject
    assertEquals(element, json.getAsJsonArray("Networks").get(0))
  }
}
