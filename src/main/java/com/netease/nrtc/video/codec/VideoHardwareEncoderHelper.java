/*
 * Lazily caches whether findHardwareCodec finds a hardware H.264 encoder; unlike the decoder
 * check, it has no switch and no refresh.
 */
package com.netease.nrtc.video.codec;

/**
 * H.264 硬件编码器探测
 */
public final class VideoHardwareEncoderHelper {
    private static volatile Boolean supported;

    public static boolean isSupported() {
        if (supported == null) {
            supported = VideoHardwareDecoderHelper.findHardwareCodec(true) != null;
        }
        return supported;
    }
}
