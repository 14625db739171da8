/*
 * Turns a JSON compatibility file or stream into a two-level map with optional "default" and
 * "extra" sections, each flattened into key to verified value. parseStream reads the whole input,
 * parses it once, and builds each section through parseObject, which keeps only the values that
 * verify accepts. With no key filter, a section's own top-level entries are used. With a filter,
 * only the sub-objects named by the filter are merged together. Malformed JSON gives an empty map,
 * while I/O and other failures are rethrown unchecked.
 */
package com.netease.nrtc.compat.json;

import android.text.TextUtils;

import com.netease.nrtc.base.Trace;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json 文件格式兼容解析
 * <p>
 * 适用于配置文件格式为 json 的文件，根对象下的配置分为：
 * <ul>
 * <li>{@code default}: 默认固有配置项</li>
 * <li>{@code extra}: 额外配置项</li>
 * </ul>
 * 可通过 {@link #setKeyFilter(List)} 选择其中要解析的子键。
 */
public final class JsonParser extends CompatParser {
    /**
     * An empty list means every entry of a section is parsed. setKeyFilter keeps it free of empty
     * and duplicate keys.
     */
    private final List<String> keyFilter = new ArrayList<>(0);

    public JsonParser(Converter converter) {
        super(converter);
    }

    /**
     * 设置要解析的键，以保证只解析要筛选的键映射的配置项
     * <p>
     * 如果没有设置或清空，表示解析所有
     *
     * @param filter 配置数据的键
     */
    public final void setKeyFilter(List<String> filter) {
        // Each call replaces the previous filter, and an empty list restores parsing of
        // everything. For example, ["a", "a", ""] leaves just ["a"].
        keyFilter.clear();
        if (filter.size() > 0) {
            for (String key : filter) {
                if (!TextUtils.isEmpty(key) && !keyFilter.contains(key)) {
                    keyFilter.add(key);
                }
            }
        }
    }

    @Override
    public final Map<String, Object> parseFile(String file) {
        try {
            return parseStream(new FileInputStream(file));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final Map<String, Object> parseStream(InputStream stream) {
        try {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            // readLine drops line terminators, so the lines are concatenated with no separator
            // before being parsed.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                builder.append(line);
            }
            reader.close();
            // data builder
            Map<String, Object> data;
            if (builder.length() > 0) {
                JSONObject root;
                try {
                    root = new JSONObject(builder.toString());
                } catch (JSONException e) {
                    Trace.error("JsonParser", "parse error: " + e.getMessage());
                    // A syntax error is logged and yields an empty map instead of an exception.
                    return Collections.emptyMap();
                }
                data = new HashMap<>();
                JSONObject content;
                // The filter is sampled once, so both sections are parsed under the same mode.
                boolean raw = keyFilter.size() == 0;

                // 默认配置
                if (!root.isNull("default")) {
                    content = root.optJSONObject("default");
                    if (content != null) {
                        Map<String, Object> defaultMap = new HashMap<>();
                        if (!raw) {
                            for (String key : keyFilter) {
                                // A filter key missing from the section, or not naming an object,
                                // contributes nothing. If two filtered sub-objects share an inner
                                // key, the later filter key wins: filter [a, b] over
                                // {"a":{"x":1},"b":{"x":2}} gives x=2.
                                defaultMap.putAll(parseObject(content.optJSONObject(key)));
                            }
                        } else {
                            defaultMap.putAll(parseObject(content));
                        }
                        data.put("default", defaultMap);
                    }
                }
                // 额外配置
                if (!root.isNull("extra")) {
                    content = root.optJSONObject("extra");
                    if (content != null) {
                        Map<String, Object> extraMap = new HashMap<>();
                        if (!raw) {
                            for (String key : keyFilter) {
                                extraMap.putAll(parseObject(content.optJSONObject(key)));
                            }
                        } else {
                            extraMap.putAll(parseObject(content));
                        }
                        data.put("extra", extraMap);
                    }
                }
            } else {
                // Empty input is not treated as an error and yields an empty map.
                data = Collections.emptyMap();
            }
            return data;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private Map<String, Object> parseObject(JSONObject object) {
        if (object == null) {
            return Collections.emptyMap();
        } else {
            Iterator keys = object.keys();
            Map<String, Object> map = new HashMap<>();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // verify is supplied by the parent class, and a null result is how it rejects a
                // value.
                Object value = verify(key, object.opt(key));
                if (value != null) {
                    map.put(key, value);
                } else {
                    Trace.warn("JsonParser", "verify fails, discard by key -> " + key);
                }
            }
            return map;
        }
    }

    /**
     * The cast to T is erased at run time, so a checked exception passes through undeclared. The
     * RuntimeException return type exists only so that callers can write "throw sneakyThrow(...)";
     * the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
