/*
 * The current encoding profile, starting at 640x480 and 15 fps with the matching bitrate of 460800
 * bps.
 */
package com.netease.nrtc.utility.profile;

import com.netease.nrtc.base.Point;

/**
 * 当前视频编码配置
 */
public final class VideoProfileState {
    public int width = 640;
    public int height = 480;
    public int fps = 15;
    public int bitrate = ProfileController.computeBitrate(640, 480, 15);

    /**
     * Returns a new Point on each call.
     */
    public Point toPoint() {
        return new Point(width, height);
    }
}
