/*
 * Engine callbacks for one receive session. Every method takes the session id, and the receiver
 * tasks call them only when a callback is set.
 */
package com.netease.nrtc.video.core;

/**
 * 视频接收器的回调, 由引擎实现
 */
public interface ReceiverCallback {
    /** 接收队列已满, 已清空 */
    void onFrameQueueFlushed(long sessionId);

    /** 一帧被接收队列拒绝 */
    void onFrameDropped(long sessionId);

    /** 第一帧已交给解码器 */
    void onFirstFrameReady(long sessionId);

    /** 渲染器事件 */
    void onRemoteEvent(long sessionId, boolean first, String msg);

    void onFrameRate(long sessionId, int frameRate);

    void onVideoSizeChanged(long sessionId, int width, int height, int rotation);
}
