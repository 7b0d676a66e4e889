/*
 * Wraps the slim network summary in a single-entry object under the fixed key "Memory Report",
 * leaving the summary's own layout to whatever the Gson context uses for its type.
 */
package altair.dnn.convert.memory_report.serializers;

import altair.dnn.convert.memory_report.MemoryReportTitle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MemoryReportTitleSerializer  implements JsonSerializer<MemoryReportTitle> {
    @Override
    public JsonElement serialize(MemoryReportTitle memReport, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObj = new JsonObject();
        JsonElement networkSummary = jsonSerializationContext.serialize(memReport.memoryReportNetworkSummarySlim());
        jsonObj.add("Memory Report", networkSummary);
        return jsonObj;
    }
}
