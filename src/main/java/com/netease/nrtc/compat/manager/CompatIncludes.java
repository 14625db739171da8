/*
 * Holds the included elements of a list-type configuration value. toArray casts each JSONArray
 * item to one element type through ValueCaster and keeps only the items that cast.
 */
package com.netease.nrtc.compat.manager;

import org.json.JSONArray;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * 列表型配置值：包含的元素
 */
public class CompatIncludes {
    public final Object[] mIncludes;

    CompatIncludes(Object[] includes) {
        mIncludes = includes;
    }

    /**
     * JSONArray 转为 elementType 数组，丢弃无法转换的元素；array 为空时返回空数组
     */
    static Object[] toArray(Class<?> elementType, JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Object value = ValueCaster.cast(elementType, array.opt(i));
            if (value != null) {
                list.add(value);
            }
        }
        // The runtime type of the returned array is elementType[], for example String[] for
        // String.class, so callers may cast it to that array type.
        return list.toArray((Object[]) Array.newInstance(elementType, list.size()));
    }
}
