/*
 * A statistic field holding a string. A null string survives the Parcel round trip and is appended
 * as JSON null.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StringField extends StatisticField {

    public StringField(String key, String defaultValue) {
        super(key, defaultValue);
    }

    @Override
    public void writeToParcel(Parcel out) {
        out.writeString((String) value);
    }

    @Override
    public void readFromParcel(JSONArray out, Parcel in) {
        String s = in.readString();
        out.put(s != null ? s : JSONObject.NULL);
    }
}
