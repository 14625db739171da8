/*
 * Reports a remote frame size and rotation, fixed at creation, to onVideoSizeChanged with the
 * session id read at run time; nothing happens without a callback.
 */
package com.netease.nrtc.video.receiver;

final class VideoSizeTask implements Runnable {
    private final VideoReceiver receiver;
    private final int width;
    private final int height;
    private final int rotation;

    @Override
    public final void run() {
        if (this.receiver.callback != null) {
            this.receiver.callback.onVideoSizeChanged(this.receiver.getSessionId(), this.width, this.height, this.rotation);
        }
    }

    VideoSizeTask(VideoReceiver receiver, int width, int height, int rotation) {
        this.receiver = receiver;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
