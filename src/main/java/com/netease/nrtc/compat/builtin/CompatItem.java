/*
 * Holds one source's config in three maps: values is what lookups read, builtin holds the defaults
 * and override holds the extras. Loading defaults also makes them live, while extras go only into
 * override. Items sort by source priority and are equal when they share the same source object.
 */
package com.netease.nrtc.compat.builtin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 兼容子项，按来源优先级排序，同一来源视为同一子项
 */
public abstract class CompatItem implements Comparable<CompatItem> {
    public final CompatSource source;
    /**
     * 当前生效的配置项
     */
    public final Map<String, Object> values = new ConcurrentHashMap<>();
    /**
     * 默认配置项（default）
     */
    public final Map<String, Object> builtin = new ConcurrentHashMap<>();
    /**
     * 额外配置项（extra）
     */
    public final Map<String, Object> override = new ConcurrentHashMap<>();

    public CompatItem(CompatSource source) {
        this.source = source;
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * 加载默认配置项（同时立即生效）或额外配置项
     */
    protected void load(Map<String, Object> map, boolean extra) {
        if (extra) {
            override.putAll(map);
        } else {
            builtin.putAll(map);
            values.putAll(map);
        }
    }

    @Override
    public int compareTo(CompatItem other) {
        // Ascending order, so priority 1 sorts before priority 5.
        return Integer.compare(source.priority, other.source.priority);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the source by identity, which matches hashCode delegating to the source.
        return obj instanceof CompatItem && ((CompatItem) obj).source == source;
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }
}
