/*
 * Tells the callback that the receive queue was flushed, reading the session id at run time; with
 * no callback set, it does nothing.
 */
package com.netease.nrtc.video.receiver;

final class FlushTask implements Runnable {
    private final VideoReceiver receiver;

    @Override
    public final void run() {
        if (this.receiver.callback != null) {
            this.receiver.callback.onFrameQueueFlushed(this.receiver.getSessionId());
        }
    }

    FlushTask(VideoReceiver receiver) {
        this.receiver = receiver;
    }
}
