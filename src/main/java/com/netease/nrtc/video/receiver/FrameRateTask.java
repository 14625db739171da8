/*
 * Reports a frame rate fixed at creation to the receiver's callback, with the session id read when
 * the task runs; nothing happens if no callback is set.
 */
package com.netease.nrtc.video.receiver;

final class FrameRateTask implements Runnable {
    private final VideoReceiver receiver;
    private final int frameRate;

    @Override
    public final void run() {
        if (this.receiver.callback != null) {
            this.receiver.callback.onFrameRate(this.receiver.getSessionId(), this.frameRate);
        }
    }

    FrameRateTask(VideoReceiver receiver, int frameRate) {
        this.receiver = receiver;
        this.frameRate = frameRate;
    }
}
