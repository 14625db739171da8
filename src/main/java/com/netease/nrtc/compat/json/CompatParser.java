/*
 * Runs parsed configuration maps through the Converter given at construction. Subclasses turn a
 * file or a stream into a raw map. adapt then builds a new map that keeps only the entries whose
 * converted value is non-null, and it leaves the input map as it was.
 */
package com.netease.nrtc.compat.json;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 兼容配置解析器，解析后的每个配置项都经过 {@link Converter} 校验
 */
public abstract class CompatParser {
    private final Converter converter;

    public CompatParser(Converter converter) {
        this.converter = converter;
    }

    public abstract Map<String, Object> parseFile(String file);

    public abstract Map<String, Object> parseStream(InputStream stream);

    /**
     * 校验并转换配置值
     *
     * @return 转换后的值，为空表示丢弃该键
     */
    protected Object verify(String key, Object value) {
        return converter.convert(key, value);
    }

    /**
     * 校验映射中的每一项，丢弃校验失败的项
     */
    public Map<String, Object> adapt(Map<String, Object> map) {
        // The result is a fresh HashMap, so converted values appear only there. For example, {a:1,
        // b:"x"} where the converter returns null for b becomes {a:1}.
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = verify(entry.getKey(), entry.getValue());
            if (value != null) {
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    public interface Converter {
        Object convert(String key, Object value);
    }
}
