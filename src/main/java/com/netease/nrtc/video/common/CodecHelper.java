/*
 * Picks the encoder type and groups resolutions into levels. selectCodec returns hardware H.264
 * (4) only when hardwareCodecAllowed is set and the encoder probe succeeds; otherwise it returns
 * x264 (5) or openh264 (1). The flags are atomic, so any thread can flip them.
 */
package com.netease.nrtc.video.common;

import android.content.Context;

import com.netease.nrtc.video.codec.VideoHardwareEncoderHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 编解码器选择. 编码 (hardwareCodecAllowed) 和解码 (hardwareDecodeEnabled, preferHardwareDecoder) 的开关相互独立.
 * 编码器类型: 1 openh264, 2 ffmpeg, 3 i420, 4 hw_h264, 5 x264
 */
public final class CodecHelper {
    public static final AtomicBoolean hardwareCodecAllowed = new AtomicBoolean(true);
    public static final AtomicBoolean hardwareDecodeEnabled = new AtomicBoolean(true);
    public static final AtomicBoolean preferHardwareDecoder = new AtomicBoolean(false);

    public static int selectCodec(Context context, int width, int height, boolean x264Allowed) {
        // The switch is read first, so with hardware disallowed the encoder probe never runs.
        if (hardwareCodecAllowed.get() && VideoHardwareEncoderHelper.isSupported()) {
            return 4;
        }
        return x264Allowed ? 5 : 1;
    }

    public static boolean isHardwareCodec(int codec) {
        return codec == 4;
    }

    public static void setHardwareCodecAllowed(boolean allowed) {
        hardwareCodecAllowed.set(allowed);
    }

    public static void setHardwareDecodeEnabled(boolean enabled) {
        hardwareDecodeEnabled.set(enabled);
    }

    /**
     * 按像素数划分的编码等级: 1 (<=QCIF) .. 5 (>720p)
     */
    public static int getEncoderLevel(int width, int height) {
        // The bounds are inclusive: 640x360 is 230400 pixels, within 640*480 = 307200, so it gets
        // level 3, while 1920x1080 gets 5.
        int pixels = width * height;
        if (pixels <= 176 * 144) {
            return 1;
        } else if (pixels <= 352 * 288) {
            return 2;
        } else if (pixels <= 640 * 480) {
            return 3;
        } else if (pixels <= 1280 * 720) {
            return 4;
        }
        return 5;
    }
}
