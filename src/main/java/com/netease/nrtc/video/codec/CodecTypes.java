/*
 * Maps a codec name to its numeric type by its position in NAMES.
 */
package com.netease.nrtc.video.codec;

/**
 * 视频编解码器类型: 1 openh264, 2 ffmpeg, 3 i420, 4 hw_h264, 5 x264
 */
public final class CodecTypes {
    private static final String[] NAMES = {"openh264", "ffmpeg", "i420", "hw_h264", "x264"};

    /**
     * 名字转类型, 未知的为接收默认的 ffmpeg (2)
     */
    public static int fromName(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            // The match ignores case, and index i yields type i+1, so "X264" gives 5; an unknown
            // or null name falls through to 2.
            if (NAMES[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 2;
    }
}
