/*
 * Converts an org.json object tree into plain maps and lists by recursing through nested objects
 * and arrays. For example, {"a":[1,{"b":2}]} becomes a map whose key a holds a list of 1 and a map
 * {b=2}.
 */
package com.netease.nrtc.base;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JsonUtils {

    /**
     * JSONObject 转为 Map，嵌套的 JSONObject/JSONArray 转为 Map/List
     */
    public static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    /**
     * Numbers, strings, booleans and JSONObject.NULL pass through unchanged; only objects and
     * arrays are rebuilt.
     */
    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        return value;
    }
}
