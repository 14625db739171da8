/*
 * A statistic field holding a boolean. It is stored in a Parcel as the int 1 or 0 and read back as
 * a JSON boolean.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

public final class BooleanField extends StatisticField {

    public BooleanField(String key, boolean defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public void writeToParcel(Parcel out) {
        // value must be a Boolean, because unboxing a null throws.
        out.writeInt((Boolean) value ? 1 : 0);
    }

    @Override
    public void readFromParcel(JSONArray out, Parcel in) {
        out.put(in.readInt() != 0);
    }
}
