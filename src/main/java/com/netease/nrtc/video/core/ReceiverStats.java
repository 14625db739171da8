/*
 * Plain mutable receive statistics: frame rate, frame size, and rendered and received frame
 * counts.
 */
package com.netease.nrtc.video.core;

/**
 * 视频接收统计
 */
public final class ReceiverStats {
    public int frameRate;
    public int width;
    public int height;
    public long renderedFrames;
    public long receivedFrames;
}
