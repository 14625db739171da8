/*
 * Holds one process-wide log listener that the app sets and other code reads back.
 */
package com.netease.neliveplayer;

import com.netease.neliveplayer.sdk.NELivePlayer;

/**
 * 直播播放器的全局设置：应用设置的日志回调
 */
public final class LivePlayerManager {

    /**
     * volatile, so a listener set on one thread is seen by readers on another; null until set.
     */
    private static volatile NELivePlayer.OnLogListener logListener;

    public static void setLogListener(NELivePlayer.OnLogListener listener) {
        logListener = listener;
    }

    public static NELivePlayer.OnLogListener getLogListener() {
        return logListener;
    }
}
