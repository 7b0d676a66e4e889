/*
 * Builds the JSON object for a network summary: nine scalar properties are added directly, then a
 * list of network elements is serialized through the Gson context under one shared key.
 */
package altair.dnn.convert.memory_report.serializers;

import altair.dnn.convert.memory_report.MemoryReportConsts;
import altair.dnn.convert.memory_report.MemoryReportNetworkSummary;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MemoryReportSummarySerializer implements JsonSerializer<MemoryReportNetworkSummary> {
    @Override
    public JsonElement serialize(MemoryReportNetworkSummary ns, Type type, JsonSerializationContext jsonSerializationContext) {

        JsonObject nsJsonObj = new JsonObject();

        nsJsonObj.addProperty(MemoryReportConsts.netName(), ns.netName());
        nsJsonObj.addProperty(MemoryReportConsts.dynamicMemPhysical(), ns.dynamicMemPhysical());        
        nsJsonObj.addProperty(MemoryReportConsts.staticMemPhysical(), ns.staticMemPhysical());        
        nsJsonObj.addProperty(MemoryReportConsts.reservedMemory(), ns.reservedMemory());        
        nsJsonObj.addProperty(MemoryReportConsts.memoryUsage(), ns.memoryUsage());      
        // The totalAvailable value is written under the total on-chip memory key.
        nsJsonObj.addProperty(MemoryReportConsts.totalMemoryOnChip(), ns.totalAvailable());        
        nsJsonObj.addProperty(MemoryReportConsts.memoryUtilization(), ns.memoryUtilization());
        nsJsonObj.addProperty(MemoryReportConsts.fitInChip(), ns.fitInChip());
        nsJsonObj.addProperty(MemoryReportConsts.inputPersistent(), ns.inputPersistent());

        // The netElements key is always written: the element array when it holds at least one
        // entry, otherwise the networkElementsJson value. Serializing through the context lets any
        // serializer registered for the element type apply; networkElements() must not return
        // null, since its length is read.
        if (ns.networkElements().length > 0) {
            JsonElement networks = jsonSerializationContext.serialize(ns.networkElements());
            nsJsonObj.add(MemoryReportConsts.netElements(), networks);
        }
        else {
            JsonElement networks = jsonSerializationContext.serialize(ns.networkElementsJson());
            nsJsonObj.add(MemoryReportConsts.netElements(), networks);
        }

        return nsJsonObj;
    }
}
