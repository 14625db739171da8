/*
 * Helpers that compute a frame's byte size, the display rotation in degrees, and the RenderCommon
 * scaling type for a scaling code.
 */
package com.netease.nrtc.utility.image;

import android.content.Context;
import android.view.WindowManager;

import com.netease.nrtc.video.render.RenderCommon;

/**
 * 图像尺寸, 屏幕方向和缩放方式的工具
 */
public final class ImageUtils {

    /**
     * 一帧图像的字节数. format: 1 I420, 13 NV21 (4:2:0), 其他按 32 位 RGBA 计
     */
    public static int getFrameSize(int format, int width, int height) {
        switch (format) {
            case 1:
            case 13:
                // A 4:2:0 frame is a full luma plane plus two quarter-size chroma planes, so
                // 640x480 gives 460800 bytes.
                return width * height * 3 / 2;
            default:
                // For example, 640x480 gives 1228800 bytes.
                return width * height * 4;
        }
    }

    /**
     * 屏幕旋转角度 (0/90/180/270)
     */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The Surface rotation constants run from 0 to 3, so multiplying by 90 gives 0, 90, 180 or
        // 270 degrees.
        return windowManager.getDefaultDisplay().getRotation() * 90;
    }

    /**
     * 0 FIT, 1 FILL, 2 BALANCED
     */
    public static RenderCommon.ScalingType toScalingType(int scalingType) {
        switch (scalingType) {
            case 1:
                return RenderCommon.ScalingType.SCALE_ASPECT_FILL;
            case 2:
                return RenderCommon.ScalingType.SCALE_ASPECT_BALANCED;
            default:
                // Any code other than 1 or 2, including negative codes, falls back to FIT.
                return RenderCommon.ScalingType.SCALE_ASPECT_FIT;
        }
    }
}
