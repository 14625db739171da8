/*
 * A statistic field holding an int. It is written to a Parcel as an int and appended to a JSON
 * array as a number.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

public final class IntField extends StatisticField {

    public IntField(String key, int defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeInt((Integer) value);
    }

    @Override
    public void readFromParcel(JSONArray out, Parcel in) {
        out.put(in.readInt());
    }
}
