/*
 * The base of the typed statistic fields. Each subclass writes the current value to a Parcel and
 * appends one decoded sample to a JSON array. The base holds the key, the current value and the
 * default.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 统计字段: 当前值写入Parcel, 读出时追加到JSON数组, 形成采样序列
 */
public abstract class StatisticField {
    public final String key;
    public Object value;
    public final Object defaultValue;

    protected StatisticField(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        // A fresh field starts at its default, so isEmpty is true until a value is set.
        this.value = defaultValue;
    }

    public abstract void writeToParcel(Parcel out);

    public abstract void readFromParcel(JSONArray out, Parcel in) throws JSONException;

    public boolean isEmpty() {
        // equals compares boxed values by value, so an Integer 0 against a default of 0 counts as
        // empty. Arrays need their own override, as IntArrayField has.
        return value == null || value.equals(defaultValue);
    }

    public Object toJsonValue() throws JSONException {
        return value;
    }
}
