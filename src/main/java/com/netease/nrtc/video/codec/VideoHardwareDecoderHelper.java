/*
 * Detects hardware H.264 codecs by scanning the platform's regular codec list. findHardwareCodec
 * returns the first hardware codec in the requested direction that lists video/avc, and the
 * encoder helper shares it. The decoder answer is cached, filled lazily by isSupported or
 * refreshed by checkSupport.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.common.CodecHelper;

/**
 * H.264 硬件解码器探测
 */
public final class VideoHardwareDecoderHelper {
    private static final String MIME_H264 = "video/avc";
    /**
     * Null means not yet probed; once set, the value is reused until checkSupport runs again.
     */
    private static volatile Boolean supported;

    /**
     * 有硬件 H.264 解码器, 且硬件解码未被关闭
     */
    public static boolean isSupported() {
        // The switch is checked on every call, so turning it off takes effect without touching the
        // cached probe result.
        if (!CodecHelper.hardwareDecodeEnabled.get()) {
            return false;
        }
        if (supported == null) {
            checkSupport();
        }
        return supported;
    }

    /**
     * 重新查询 MediaCodecList
     */
    public static void checkSupport() {
        supported = findHardwareCodec(false) != null;
    }

    static String findHardwareCodec(boolean encoder) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoder || !isHardware(info)) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (MIME_H264.equalsIgnoreCase(type)) {
                    Trace.info("VideoHardwareCodec", (encoder ? "encoder: " : "decoder: ") + info.getName());
                    return info.getName();
                }
            }
        }
        return null;
    }

    private static boolean isHardware(MediaCodecInfo info) {
        // From API 29 the platform flag decides; on earlier versions, names with the platform's
        // software prefixes count as software and any other name as hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        }
        String name = info.getName();
        return !name.startsWith("OMX.google.") && !name.startsWith("c2.android.");
    }
}
