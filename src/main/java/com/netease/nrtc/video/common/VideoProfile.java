/*
 * Immutable width, height and frame-rate values, stored as given without any checks.
 */
package com.netease.nrtc.video.common;

/**
 * 视频尺寸和帧率
 */
public final class VideoProfile {
    public final int width;
    public final int height;
    public final int fps;

    public VideoProfile(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
