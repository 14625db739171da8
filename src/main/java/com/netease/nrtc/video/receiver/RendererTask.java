/*
 * Replaces a VideoSender's native renderer with one wrapping the renderer passed at construction,
 * or detaches with handle 0 when that is null. The old one is disposed first, all under
 * rendererLock. Unlike RendererSetupTask, there is no latch, so nothing signals the caller when it
 * is done.
 */
package com.netease.nrtc.video.receiver;

import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;

final class RendererTask implements Runnable {
    private final VideoSender sender;
    private final IVideoRender renderer;

    @Override
    public final void run() {
        synchronized (sender.rendererLock) {
            if (sender.nativeRenderer != null) {
                sender.nativeRenderer.dispose();
                sender.nativeRenderer = null;
            }
            if (this.renderer != null) {
                sender.nativeRenderer = new NativeVideoRenderer(this.renderer);
                sender.videoNative.setRenderer(sender.nativeRenderer.nativeHandle);
            } else {
                sender.videoNative.setRenderer(0L);
            }
        }
    }

    RendererTask(VideoSender sender, IVideoRender renderer) {
        this.sender = sender;
        this.renderer = renderer;
    }
}
