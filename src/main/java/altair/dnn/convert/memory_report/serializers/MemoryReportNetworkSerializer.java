/*
 * Turns a MemoryReportNetwork into a flat Gson object of five properties, with each key taken from
 * MemoryReportConsts.
 */
package altair.dnn.convert.memory_report.serializers;

import altair.dnn.convert.memory_report.MemoryReportConsts;
import altair.dnn.convert.memory_report.MemoryReportNetwork;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MemoryReportNetworkSerializer implements JsonSerializer<MemoryReportNetwork> {
    @Override
    public JsonElement serialize(MemoryReportNetwork sne, Type type, JsonSerializationContext jsonSerializationContext) {

        JsonObject sneJsonObj = new JsonObject();      
        
        sneJsonObj.addProperty(MemoryReportConsts.id(), sne.id());
        sneJsonObj.addProperty(MemoryReportConsts.netName(), sne.netName());        
        // The dynMem and staticMem values go under the keys for physical dynamic and static
        // memory.
        sneJsonObj.addProperty(MemoryReportConsts.dynamicMemPhysical(), sne.dynMem());
        sneJsonObj.addProperty(MemoryReportConsts.staticMemPhysical(), sne.staticMem());
        sneJsonObj.addProperty(MemoryReportConsts.inputPersistenceCost(), sne.inputPersistenceCost());
                       
        return sneJsonObj;
    }
}
