/*
 * Runnable that resets the net engine's audio jitter to the timestamp captured at construction,
 * and only while engine.state holds 3 and a net engine exists.
 */
package com.netease.nrtc.engine.impl;

final class AudioJitterTask implements Runnable {
    private final RtcEngineImpl engine;
    private final long timestamp;

    @Override
    public final void run() {
        if (engine.state.get() == 3) {
            if (engine.netEngine != null) {
                engine.netEngine.resetAudioJitter(timestamp);
            }

        }
    }

    AudioJitterTask(RtcEngineImpl engine, long timestamp) {
        this.engine = engine;
        this.timestamp = timestamp;
    }
}
