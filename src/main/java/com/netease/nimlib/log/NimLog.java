/*
 * Sends SDK info messages straight to Android's logcat at info level.
 */
package com.netease.nimlib.log;

import android.util.Log;

/**
 * SDK 日志
 */
public final class NimLog {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
