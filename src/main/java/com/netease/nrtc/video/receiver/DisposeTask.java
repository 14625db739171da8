/*
 * When run, clears the sender's native video frame listener, sets its renderer handle to 0 and
 * removes its texture helper, in that order.
 */
package com.netease.nrtc.video.receiver;

final class DisposeTask implements Runnable {
    private final VideoSender sender;

    @Override
    public final void run() {
        this.sender.videoNative.setFrameListener(null);
        this.sender.videoNative.setRenderer(0L);
        this.sender.videoNative.setTextureHelper(null);
    }

    DisposeTask(VideoSender sender) {
        this.sender = sender;
    }
}
