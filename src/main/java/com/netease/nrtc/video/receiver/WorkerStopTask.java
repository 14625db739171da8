/*
 * Tears down a VideoReceiver's output in order. It drops the frame listener, sets renderer handle
 * 0 before disposing the native renderer, then releases eglBase. The latch is counted down in
 * finally, so a waiting caller is released even when a step throws.
 */
package com.netease.nrtc.video.receiver;

import java.util.concurrent.CountDownLatch;

final class WorkerStopTask implements Runnable {
    private final VideoReceiver receiver;
    private final CountDownLatch latch;

    @Override
    public final void run() {
        try {
            receiver.nativeVideo.setFrameListener(null);
            synchronized (receiver.rendererLock) {
                // The handle is cleared on the native side before the renderer it points to is
                // disposed.
                receiver.nativeVideo.setRenderer(0L);
                if (receiver.nativeRenderer != null) {
                    receiver.nativeRenderer.dispose();
                    receiver.nativeRenderer = null;
                }
            }
            if (receiver.eglBase != null) {
                receiver.eglBase.release();
                receiver.eglBase = null;
            }
        } finally {
            this.latch.countDown();
        }
    }

    WorkerStopTask(VideoReceiver receiver, CountDownLatch latch) {
        this.receiver = receiver;
        this.latch = latch;
    }
}
