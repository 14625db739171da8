/*
 * A statistic field holding an int array. It is written in Parcel's array format and read back as
 * a nested JSON array, or as JSON null when the array was null.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IntArrayField extends StatisticField {

    public IntArrayField(String key, int[] defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeIntArray((int[]) value);
    }

    @Override
    public void readFromParcel(JSONArray out, Parcel in) throws JSONException {
        int[] array = in.createIntArray();
        out.put(array != null ? new JSONArray(array) : JSONObject.NULL);
    }

    @Override
    public boolean isEmpty() {
        // Contents are compared, not references. For example, a new {0,0} array counts as empty
        // against a default of {0,0}, which the base equals check would miss.
        return value == null || Arrays.equals((int[]) value, (int[]) defaultValue);
    }

    @Override
    public Object toJsonValue() throws JSONException {
        return new JSONArray(value);
    }
}
