// Stand-in for the host platform: JSON serialization of objects.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;

public class SerializationUtils {

    /** Data entities as their fields (references by id, number and name), other objects as fastjson writes them. */
    public static String toJsonString(Object obj) {
        boolean entities = obj instanceof DynamicObject || obj instanceof DynamicObject[];
        return JSON.toJSONString(entities ? Json.toJson(obj) : obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
