/*
 * Process-wide static fields that the engine code reads and writes. All except appContext are
 * volatile, so a write on one thread is visible to readers on other threads. networkType starts at
 * 0 and clientSubType at 1.
 */
package com.netease.nrtc.engine.impl;

import android.annotation.SuppressLint;
import android.content.Context;

public final class EngineState {
    public volatile static long sessionId;

    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    public volatile static boolean connected;
    public volatile static long sessionStartTime;
    public volatile static String serverAddress;
    public volatile static int networkType = 0;
    public volatile static int clientSubType = 1;
    public volatile static String appKey;
    public volatile static int channelProfile;
    public volatile static long baseTimestamp;

}
