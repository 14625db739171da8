/*
 * An immutable description of a config source: a name, a priority and an optional parser, with an
 * adapter derived from the parser.
 */
package com.netease.nrtc.compat.builtin;

import com.netease.nrtc.compat.json.CompatParser;

import java.util.Map;

/**
 * 兼容配置来源，priority 越小越优先
 */
public final class CompatSource {
    public final String name;
    public final int priority;
    public final CompatParser parser;
    /**
     * 配置项适配器，不为空：有解析器时校验每一项，否则原样返回
     */
    public final Adapter adapter;

    public CompatSource(String name, int priority, CompatParser parser) {
        this.name = name;
        this.priority = priority;
        this.parser = parser;
        // Without a parser, the adapter returns the very map it was given.
        this.adapter = parser != null ? parser::adapt : map -> map;
    }

    public interface Adapter {
        Map<String, Object> adapt(Map<String, Object> map);
    }
}
