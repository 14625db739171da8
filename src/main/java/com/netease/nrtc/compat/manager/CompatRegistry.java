/*
 * Keeps an ordered list of compatibility items and answers configuration lookups across them, with
 * every access to the list serialised on one lock object. addItem inserts an item and re-sorts the
 * list by the items' natural ordering, so list position sets precedence. find returns the first
 * non-null value in list order. findAll walks the list backwards, merging include arrays and
 * applying excludes so that earlier items have the final say. reload rebuilds each item's values
 * from its builtin map plus, optionally, its override map. loadByKey expands one nested map entry
 * through the item's source adapter.
 */
package com.netease.nrtc.compat.manager;

import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.compat.builtin.CompatItem;
import com.netease.nrtc.compat.builtin.ToggleCompatItem;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 兼容配置管理器（线程安全）。
 */

public final class CompatRegistry {
    /**
     * 字段锁，保护下面的 {@link #items} 资源访问
     */
    public final Object lock = new Object();

    /**
     * 兼容管理器子项，每次添加后重新排序
     */
    public final List<CompatItem> items = new ArrayList<>(5);

    /**
     * 最近添加的覆盖式子项
     */
    public ToggleCompatItem overrideItem;

    /**
     * 设置一个兼容子项，按照其优先级排序
     *
     * @param item 兼容子项
     */
    public final void addItem(CompatItem item) {
        if (item == null) {
            return;
        }
        synchronized (lock) {
            // Removing before adding means re-adding an item equal to one already present replaces
            // it instead of duplicating it.
            items.remove(item);
            items.add(item);
            Collections.sort(items);
            if (item instanceof ToggleCompatItem) {
                // Only ToggleCompatItem instances update this field. Adding another kind of item
                // leaves the last toggle item in place.
                overrideItem = (ToggleCompatItem) item;
            }
        }
    }

    /**
     * 通过给定的配置键，加载并合并该键对应的配置项
     *
     * @param configKey 配置键。{@link ConfigKeys}
     */
    @SuppressWarnings("unchecked")
    public final void loadByKey(ConfigKeys.ConfigKey configKey) {
        synchronized (lock) {
            Map updates, updated;
            for (CompatItem item : items) {
                String key = configKey.key;
                // The key is the same on every pass, so an invalid key skips every item and
                // nothing is loaded.
                if (!StringUtils.isValid(key)) {
                    continue;
                }
                try {
                    // The entry must itself be a Map. A value of another type throws
                    // ClassCastException, and that exception is swallowed below, so the item is
                    // silently left unchanged.
                    updates = (Map) item.values.get(key);
                    if (updates != null && (updated = item.source.adapter.adapt(updates)) != null) {
                        // Adapted entries are merged into the same values map and overwrite any
                        // existing keys with the same names.
                        item.values.putAll(updated);
                        Trace.info("Compat", "load " + item.source.name + "[" + key + "], has " + updated.size() + " items");
                    }
                } catch (Exception e) {
                    // 忽略单个子项的加载异常
                }
            }
        }
    }

    /**
     * 重置兼容管理，移除所有映射，并重建配置项为内置值
     *
     * @param grayReleased true 时额外合并 extra 配置项
     */
    public final void reload(boolean grayReleased) {
        synchronized (lock) {
            for (CompatItem item : items) {
                item.values.clear();
                // Builtin values are copied in first and override values after them, so when
                // grayReleased is true an override key replaces the builtin value of the same
                // name.
                item.values.putAll(item.builtin);
                StringBuilder builder = new StringBuilder();
                builder.append("reload ").append(item.source.name).append(". default has ").append(item.values.size()).append(" items");
                if (grayReleased) {
                    item.values.putAll(item.override);
                    builder.append(", extra has ").append(item.override.size()).append(" items.");
                }
                Trace.info("Compat", builder.toString());
            }
        }
    }

    /**
     * 根据给定的键，按顺序在所有的兼容子项内查找相关配置项，并返回第一个非空的值。
     *
     * @param key 配置的键。可查看 {@link ConfigKeys}
     * @param <T> 泛型返回类型
     * @return 返回根据键查找得到的配置项的值，可能为空
     */
    @SuppressWarnings("unchecked")
    public final <T> T find(String key) {
        Object result = null;
        if (key != null && key.length() > 0) {
            synchronized (lock) {
                for (CompatItem item : items) {
                    try {
                        // A ClassCastException from one item is logged and treated as no value, so
                        // the search continues with the next item.
                        result = item.getValue(key);
                    } catch (ClassCastException e) {
                        Trace.error("Compat", e.getMessage());
                        result = null;
                    }
                    // Items earlier in sorted order take precedence, because the search stops at
                    // the first non-null value. A null or empty key skips the search and returns
                    // null.
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        Trace.debug("Compat", "find: " + key + " -> " + result);
        return (T) result;
    }

    public final boolean hasKey(String key) {
        if (key != null && key.length() > 0) {
            synchronized (lock) {
                for (CompatItem item : items) {
                    // This can report true even when find returns null for the same key. For
                    // example, a toggle item reports its gain keys even when its mode suppresses
                    // their values.
                    if (item.hasKey(key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public final <T> List<T> findAll(String key) {
        synchronized (lock) {
            List<T> result = new ArrayList<>();
            // Walking from last to first applies the highest-precedence item last, so its excludes
            // remove values added by lower items. For example, item 1 includes [a], then item 0
            // includes [b] and excludes [a], which yields [b].
            for (int i = items.size() - 1; i >= 0; i--) {
                Object value = items.get(i).getValue(key);
                if (value == null) {
                    continue;
                }
                try {
                    // Values that are not CompatIncludes are ignored. Only a CompatValueFactory
                    // contributes excludes, and removeAll drops every occurrence of each excluded
                    // value.
                    if (value instanceof CompatIncludes) {
                        CompatIncludes values = (CompatIncludes) value;
                        Collections.addAll(result, (T[]) values.mIncludes);
                        if (value instanceof CompatValueFactory) {
                            CompatValueFactory factoryValue = (CompatValueFactory) value;
                            result.removeAll(Arrays.asList((Object[]) factoryValue.mExcludes));
                        }
                    }
                } catch (ClassCastException e) {
                    Trace.error("Compat", e.getMessage());
                    // On a cast failure the result gathered so far is discarded and replaced by an
                    // empty list.
                    result = Collections.emptyList();
                }
            }
            Trace.debug("Compat", "find: " + key + " -> " + result);
            return result;
        }
    }
}
