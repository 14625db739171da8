/*
 * Runnable that, only while engine.state holds 3 and a net engine exists, logs the timestamp and
 * then resets and flushes the video jitter to it.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.net.NetEngine;

final class VideoJitterResetTask implements Runnable {
    private final RtcEngineImpl engine;
    private final long timestamp;

    @Override
    public final void run() {
        if (engine.state.get() == 3) {
            if (engine.netEngine != null) {
                NetEngine netEngine = engine.netEngine;
                Trace.info("NetEngine", "reset video jitter:" + timestamp);
                // Holding jitterLock keeps reset and flush together, so other code that takes the
                // same lock never sees the jitter between the two steps.
                synchronized (netEngine.jitterLock) {
                    netEngine.videoJitter.reset(timestamp);
                    netEngine.videoJitter.flush(timestamp);
                }
            }

        }
    }

    VideoJitterResetTask(RtcEngineImpl engine, long timestamp) {
        this.engine = engine;
        this.timestamp = timestamp;
    }
}
