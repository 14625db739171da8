/*
 * Forwards a renderer event to onRemoteEvent when a callback is set. Unlike the other receiver
 * tasks, it captures its session id at creation instead of reading it from the receiver at run
 * time.
 */
package com.netease.nrtc.video.receiver;

final class RendererEventTask implements Runnable {
    private final VideoReceiver receiver;
    private final long sessionId;
    private final boolean first;
    private final String msg;

    @Override
    public final void run() {
        if (this.receiver.callback != null) {
            this.receiver.callback.onRemoteEvent(this.sessionId, this.first, this.msg);
        }
    }

    RendererEventTask(VideoReceiver receiver, long sessionId, boolean first, String msg) {
        this.receiver = receiver;
        this.sessionId = sessionId;
        this.first = first;
        this.msg = msg;
    }
}
