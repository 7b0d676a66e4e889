/*
 * Stand-in for the outside insights library (package insights): the model and memory usage
 * exported for the insights viewer, written from the converter's callers (main/DnnConvert.scala,
 * memory_report/MemoryReport.scala).
 */
package insights

import com.google.gson.GsonBuilder
import uni.model.converter.UniModelJson
import uni.model.model.UniModel

/** Bytes: static, dynamic, used (static + dynamic + reserved) and total memory. */
case class MemoryUsage(staticMem: Int, dynamicMem: Int, usedMem: Int, totalMem: Int)

class InsightsModelExporter(model: UniModel, usage: MemoryUsage) {
  /** The model in the uni model file format, without the const data. */
  def jsonModelForInsights(): String = UniModelJson.withoutConsts(model)

  /** The memory usage as a JSON object of its four fields. */
  def jsonInsights(): String = new GsonBuilder().setPrettyPrinting().create().toJson(usage)
}
