/*
 * Callbacks a renderer raises on size or rotation changes and remote events.
 */
package com.netease.nrtc.video.render;

/**
 * 渲染器上报的事件
 */
public interface RendererEvents {
    void onVideoSizeChanged(int width, int height, int rotation);

    void onRemoteEvent(long id, boolean first, String msg);
}
