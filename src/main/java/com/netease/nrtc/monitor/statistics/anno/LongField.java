/*
 * A statistic field holding a long. It is written to a Parcel as a long and appended to a JSON
 * array as a number.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

public final class LongField extends StatisticField {

    public LongField(String key, long defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeLong((Long) value);
    }

    @Override
    public void readFromParcel(JSONArray out, Parcel in) {
        out.put(in.readLong());
    }
}
