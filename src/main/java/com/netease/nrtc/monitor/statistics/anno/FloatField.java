/*
 * A statistic field holding a float. It is written to a Parcel as a float and appended to a JSON
 * array as a double.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;

public final class FloatField extends StatisticField {

    public FloatField(String key, float defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeFloat((Float) value);
    }

    @Override
    public void readFromParcel(JSONArray out, Parcel in) throws JSONException {
        // Widening to double exposes the float's exact value; for example, 0.1f appears as
        // 0.10000000149011612.
        out.put((double) in.readFloat());
    }
}
