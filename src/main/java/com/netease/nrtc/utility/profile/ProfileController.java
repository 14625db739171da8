/*
 * A singleton holding the current video profile. applyConfig recomputes the bitrate from the
 * profile's width, height and frame rate.
 */
package com.netease.nrtc.utility.profile;

/**
 * 视频编码配置: 尺寸和帧率变化后重新计算码率
 */
public final class ProfileController {
    private static final ProfileController instance = new ProfileController();

    public final VideoProfileState profile = new VideoProfileState();

    public static ProfileController getInstance() {
        return instance;
    }

    public void applyConfig(boolean network, boolean frameRate, boolean resolution) {
        // Each call recomputes from the profile's current size and frame rate.
        profile.bitrate = computeBitrate(profile.width, profile.height, profile.fps);
    }

    /**
     * 每像素每帧 0.1 bit, 最低 100kbps (单位 bps)
     */
    static int computeBitrate(int width, int height, int fps) {
        // For example, 640x480 at 15 fps gives 460800 bps. 160x120 at 15 fps works out to 28800
        // and is raised to 100000.
        return Math.max(100000, width * height * fps / 10);
    }
}
