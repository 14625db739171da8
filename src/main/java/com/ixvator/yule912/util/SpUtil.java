/*
 * Thin wrapper over the private SharedPreferences file named yule912, for reading and writing
 * strings.
 */
package com.ixvator.yule912.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    private static final String NAME = "yule912";

    private final SharedPreferences sp;

    private SpUtil(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on every call; all of them read the same file.
     */
    public static SpUtil getInstance(Context context) {
        return new SpUtil(context);
    }

    public String getString(String key) {
        return sp.getString(key, null);
    }

    /**
     * 登录成功后保存，例如 "token"
     */
    public void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so getString sees
        // the value right away.
        sp.edit().putString(key, value).apply();
    }
}
