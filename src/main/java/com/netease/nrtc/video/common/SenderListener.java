/*
 * Callbacks the send module raises to the engine. Most carry the channel id they concern, and
 * onVideoFrameFilter is the only one with a return value.
 */
package com.netease.nrtc.video.common;

import com.netease.nrtc.sdk.common.VideoFrame;

/**
 * 视频发送模块的事件, 由引擎实现
 */
public interface SenderListener {
    void onFirstFrameAvailable(long channelId);

    /**
     * 应用滤镜处理一帧, 返回 false 丢弃该帧
     */
    boolean onVideoFrameFilter(VideoFrame frame, boolean maybeDualInput);

    void onCaptureStateChanged(boolean started);

    void onCaptureStopped();

    /**
     * @param event 1 打开中, 2 错误, 3 卡住, 4 关闭, 5 已打开, 10 切换完成, 11 切换失败
     */
    void onCameraEvent(long channelId, int event, String msg);

    void onCodecChanged(int codecType);

    void onCaptureEncodeFrame(long channelId, int count);

    void onCaptureFrameStart(long channelId);

    void onVideoProfileChanged(long channelId, int width, int height, int fps);

    void onCameraStatus(long channelId, boolean result, String msg);
}
