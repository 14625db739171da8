/*
 * Converts raw values into include-only list values, casting each element through
 * CompatIncludes.toArray.
 */
package com.netease.nrtc.compat.manager;

import org.json.JSONArray;

/**
 * 包含列表型配置值的转换
 */
public final class ItemConverter {

    /**
     * JSONArray 转为 {@link CompatIncludes}，已是该类型时原样返回，无可用元素时返回 null
     */
    public static Object convert(Class<?> elementType, Object value) {
        if (value instanceof CompatIncludes) {
            return value;
        }
        if (value instanceof JSONArray) {
            Object[] includes = CompatIncludes.toArray(elementType, (JSONArray) value);
            // An empty array, or one whose items all fail to cast, gives null. Unlike
            // CompatValueFactory.convert, a JSONObject input also gives null here.
            return includes.length > 0 ? new CompatIncludes(includes) : null;
        }
        return null;
    }
}
