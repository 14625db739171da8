/*
 * Exposes a small set of overridable settings, the two fixed-gain keys, both initialised to 1.0f.
 * These values are returned only while state.mode is 1 or 3; in any other mode, including the
 * initial 0, getValue yields null so that callers fall through to other items. hasKey reports
 * membership regardless of mode. The state object is public and mutable, so callers change mode or
 * values on it directly.
 */
package com.netease.nrtc.compat.builtin;

import com.netease.nrtc.compat.ConfigKeys;

import java.util.HashMap;
import java.util.Map;

/**
 * 可按模式覆盖部分配置项的兼容子项。
 */
public final class ToggleCompatItem extends CompatItem {
    public ModeState state = new ModeState();

    public ToggleCompatItem(CompatSource source) {
        super(source);
    }

    @Override
    public final boolean hasKey(String key) {
        // Reports true for the two gain keys even when the current mode makes getValue return
        // null.
        return state.contains(key);
    }

    @Override
    public final Object getValue(String key) {
        Object value;
        if (!state.contains(key)) {
            value = null;
        } else if (state.mode != 1 && state.mode != 3) {
            // 仅模式 1 和 3 时使用覆盖值
            value = null;
        } else {
            value = state.defaults.get(key);
        }
        return value;
    }

    /**
     * 自定义配置项模型，以下为目前支持覆盖的参数
     * <ul>
     * <li>{@link ConfigKeys#apmFixGain1}          自定义增益1</li>
     * <li>{@link ConfigKeys#apmFixGain2}          自定义增益2</li>
     * </ul>
     */
    public final static class ModeState {
        /**
         * Stays package-private, so outside this package only the mode can be changed, not the
         * override values.
         */
        Map<String, Object> defaults;
        // mode 为 1 或 3 时覆盖
        public int mode;

        ModeState() {
            defaults = new HashMap<>();
            defaults.put(ConfigKeys.apmFixGain1.key, 1.0f);
            defaults.put(ConfigKeys.apmFixGain2.key, 1.0f);
        }

        final boolean contains(String key) {
            return defaults.containsKey(key);
        }
    }
}
