/*
 * Rebuilds a VideoReceiver's native renderer under rendererLock. Any old native renderer is
 * disposed before a new one wraps receiver.renderer and its handle is given to the native video.
 * Handle 0 is given when no renderer is set.
 */
package com.netease.nrtc.video.receiver;

import com.netease.nrtc.video.render.NativeVideoRenderer;

import java.util.concurrent.CountDownLatch;

final class RendererSetupTask implements Runnable {
    private final VideoReceiver receiver;
    private final CountDownLatch latch;

    @Override
    public final void run() {
        try {
            // Holding rendererLock keeps other holders of the lock from seeing the old renderer
            // disposed but the new one not yet attached.
            synchronized (receiver.rendererLock) {
                if (receiver.nativeRenderer != null) {
                    receiver.nativeRenderer.dispose();
                    receiver.nativeRenderer = null;
                }
                if (receiver.renderer != null) {
                    receiver.nativeRenderer = new NativeVideoRenderer(receiver.renderer);
                    receiver.nativeVideo.setRenderer(receiver.nativeRenderer.nativeHandle);
                } else {
                    receiver.nativeVideo.setRenderer(0L);
                }
            }
        } finally {
            // Counting down in finally releases a waiting caller even if dispose or setup throws.
            this.latch.countDown();
        }
    }

    RendererSetupTask(VideoReceiver receiver, CountDownLatch latch) {
        this.receiver = receiver;
        this.latch = latch;
    }
}
