/*
 * The engine's own fields are set only inside join's task. join also copies the session id and app
 * key into the shared EngineState before the state turns 3, so tasks queued after join read the
 * new values. convertNetworkType translates NetworkUtil's type codes for the net engine.
 */
package com.netease.nrtc.engine.impl;

import android.content.Context;

import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.utility.net.NetworkUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine as its network tasks see it: its state (3 = joined), its net engine and the values of the session,
 * and the engine thread the tasks run on. Joining and leaving run on that thread, in order with the tasks.
 */
public final class RtcEngineImpl {
    /**
     * The state is 0 before join and after leave, and 3 after join. It is atomic so any thread can
     * read it without going through the executor.
     */
    final AtomicInteger state = new AtomicInteger(0);
    final NetEngine netEngine;
    /**
     * volatile makes a write from any thread visible to the engine thread.
     */
    volatile int mode;
    /**
     * join writes these fields on the engine thread and they are not volatile. Tasks on the same
     * executor see them in order, and other threads can rely on them after reading state 3.
     */
    long sessionId;
    String token;
    long roomId;
    String appKey;
    int clientType;
    String version;
    String extras;

    /**
     * With a single thread, tasks run one at a time in the order they were submitted.
     */
    final ExecutorService engineThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public final Thread newThread(Runnable r) {
            return new Thread(r, "nrtc_engine");
        }
    });

    public RtcEngineImpl(Context context, NetEngine netEngine) {
        // The application context is stored rather than the one passed in, and
        // SystemInfo.getNetworkType reads it from EngineState.
        EngineState.appContext = context.getApplicationContext();
        this.netEngine = netEngine;
    }

    public void join(long sessionId, String token, long roomId, String appKey, int clientType, String version, String extras) {
        engineThread.execute(() -> {
            this.sessionId = sessionId;
            this.token = token;
            this.roomId = roomId;
            this.appKey = appKey;
            this.clientType = clientType;
            this.version = version;
            this.extras = extras;
            EngineState.sessionId = sessionId;
            EngineState.appKey = appKey;
            // The state is set last, so any thread that reads 3 from the atomic also sees the
            // values written above it.
            state.set(3);
        });
    }

    public void leave() {
        // Only the state is reset. The session values stay until the next join overwrites them.
        engineThread.execute(() -> state.set(0));
    }

    // NetworkUtil's codes -> the net engine's codes
    static int convertNetworkType(int type) {
        // For example, NETWORK_WIFI (1) maps to 5 and NETWORK_2G (2) maps to 1. NETWORK_NONE gives
        // -1. NETWORK_UNKNOWN (7) and any other code give 0.
        switch (type) {
            case NetworkUtil.NETWORK_NONE:
                return -1;
            case NetworkUtil.NETWORK_2G:
                return 1;
            case NetworkUtil.NETWORK_3G:
                return 2;
            case NetworkUtil.NETWORK_4G:
                return 3;
            case NetworkUtil.NETWORK_5G:
                return 4;
            case NetworkUtil.NETWORK_WIFI:
                return 5;
            case NetworkUtil.NETWORK_ETHERNET:
                return 6;
            default:
                return 0;
        }
    }

    public void resetAudioJitter(long timestamp) {
        // Each request wraps this engine in a task and queues it behind any pending join or leave.
        engineThread.execute(new AudioJitterTask(this, timestamp));
    }

    public void resetVideoJitter(long timestamp) {
        engineThread.execute(new VideoJitterResetTask(this, timestamp));
    }

    public void sendRequest(int mode) {
        engineThread.execute(new SendRequestTask(this, mode));
    }
}
