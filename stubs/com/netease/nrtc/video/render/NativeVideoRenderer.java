// Stand-in for the NRTC native renderer bridge (the native engine is not rebuilt): a non-zero handle that keeps the renderer.
package com.netease.nrtc.video.render;

import java.util.concurrent.atomic.AtomicLong;

public class NativeVideoRenderer {
    private static final AtomicLong nextHandle = new AtomicLong(1);

    public final long nativeHandle;
    private IVideoRender renderer;

    public NativeVideoRenderer(IVideoRender renderer) {
        this.renderer = renderer;
        this.nativeHandle = nextHandle.getAndIncrement();
    }

    public void dispose() {
        renderer = null;
    }
}
