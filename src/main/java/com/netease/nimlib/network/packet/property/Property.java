/*
 * String values keyed by integer tag; a later put on the same tag overwrites the earlier value.
 */
package com.netease.nimlib.network.packet.property;

import java.util.HashMap;
import java.util.Map;

/**
 * 协议包中的属性表：tag -> 值
 */
public class Property {

    private final Map<Integer, String> values = new HashMap<>();

    public void put(int tag, String value) {
        values.put(tag, value);
    }

    public String getString(int tag) {
        return values.get(tag);
    }

    public long getLong(int tag) {
        // Throws NumberFormatException when the tag is missing or its text is not a number.
        return Long.parseLong(values.get(tag));
    }
}
