/*
 * Builds list values that have both included and excluded elements. create replaces null arrays
 * with empty typed arrays. convert takes either a JSONArray, which gives includes only, or a
 * JSONObject with include and exclude arrays. Elements are cast through the inherited toArray.
 */
package com.netease.nrtc.compat.manager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;

/**
 * 列表型配置值：包含的元素与排除的元素
 * <p>
 * 配置文件中的写法：
 * <ul>
 * <li>{@code ["a", "b"]}: 只有包含的元素</li>
 * <li>{@code {"include": ["a"], "exclude": ["b"]}}: 包含与排除（排除优先级更低的来源中的元素）</li>
 * </ul>
 */
public final class CompatValueFactory extends CompatIncludes {
    public final Object[] mExcludes;

    private CompatValueFactory(Object[] includes, Object[] excludes) {
        super(includes);
        mExcludes = excludes;
    }

    @SuppressWarnings("unchecked")
    public static <T> CompatValueFactory create(T[] includes, T[] excludes, Class<T> type) {
        // This is a zero-length array of T, so neither field is null after create.
        T[] empty = (T[]) Array.newInstance(type, 0);
        return new CompatValueFactory(includes != null ? includes : empty, excludes != null ? excludes : empty);
    }

    /**
     * 转换为列表型配置值，已是列表型的值原样返回，无可用元素时返回 null
     */
    public static Object convert(Class<?> elementType, Object value) {
        // The check is on CompatIncludes, so a plain include-only value also passes through
        // unchanged, not just a CompatValueFactory.
        if (value instanceof CompatIncludes) {
            return value;
        }
        Object[] includes, excludes;
        if (value instanceof JSONArray) {
            includes = toArray(elementType, (JSONArray) value);
            // toArray with null gives an empty typed array, so excludes is never null here.
            excludes = toArray(elementType, null);
        } else if (value instanceof JSONObject) {
            includes = toArray(elementType, ((JSONObject) value).optJSONArray("include"));
            excludes = toArray(elementType, ((JSONObject) value).optJSONArray("exclude"));
        } else {
            return null;
        }
        // If both lists are empty, for example [] or {"include":[]}, the result is null and the
        // key is dropped. One non-empty list is enough to keep the value.
        return includes.length + excludes.length > 0 ? new CompatValueFactory(includes, excludes) : null;
    }
}
