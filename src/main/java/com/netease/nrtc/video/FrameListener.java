/*
 * Forwards frame-rate, flush, size-change and encoded-frame events to the callback given at
 * construction. The size and encoded-frame events reach it only if the callback also implements
 * RendererEvents or FrameEncodedCallback. Otherwise the size event is dropped and onEncoded
 * returns -1.
 */
package com.netease.nrtc.video;

import android.content.Context;

import com.netease.nrtc.base.annotation.Keep;
import com.netease.nrtc.video.render.RendererEvents;

import java.nio.ByteBuffer;

/**
 * native 层的回调中转: native 调用这里的方法, 转给注册的 callback
 */
@Keep
public final class FrameListener {
    private final Context context;
    private final long sessionId;
    private final FrameListenerCallback callback;

    public interface FrameListenerCallback {
        void onFrameRate(int frameRate);

        void onFlush();
    }

    public FrameListener(Context context, long sessionId, FrameListenerCallback callback) {
        this.context = context;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    public void onFrameRate(int frameRate) {
        // There is no null check here, so the callback must be non-null.
        callback.onFrameRate(frameRate);
    }

    public void onFlush() {
        callback.onFlush();
    }

    public void onVideoSizeChanged(int width, int height, int rotation) {
        if (callback instanceof RendererEvents) {
            ((RendererEvents) callback).onVideoSizeChanged(width, height, rotation);
        }
    }

    public int onEncoded(ByteBuffer buf, int dataLength, int width, int height, byte frameType, byte layerId, long timestamp, int rotation) {
        if (callback instanceof FrameEncodedCallback) {
            // The buffer and metadata pass through unchanged, and the callback's result is
            // returned.
            return ((FrameEncodedCallback) callback).onEncoded(buf, dataLength, width, height, frameType, layerId, timestamp, rotation);
        }
        // -1 is returned when the callback does not handle encoded frames.
        return -1;
    }
}
