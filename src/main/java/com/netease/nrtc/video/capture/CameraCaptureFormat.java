/*
 * Immutable preview size plus frame-rate range, compared by value. equals and hashCode both use
 * width, height and the range's min and max, so equal formats hash alike and can serve as map or
 * set keys.
 */
package com.netease.nrtc.video.capture;

import android.graphics.ImageFormat;

/**
 * 相机采集格式: 预览尺寸和帧率范围
 */
public final class CameraCaptureFormat {
    public final int width;
    public final int height;
    public final FpsRange fpsRange;

    public CameraCaptureFormat(int width, int height, FpsRange fpsRange) {
        this.width = width;
        this.height = height;
        this.fpsRange = fpsRange;
    }

    /**
     * NV21 一帧的字节数
     */
    public int frameSize() {
        // NV21 uses 12 bits per pixel, so 640x480 gives 640*480*12/8 = 460800 bytes.
        return width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraCaptureFormat)) {
            return false;
        }
        CameraCaptureFormat other = (CameraCaptureFormat) o;
        // The fpsRange fields are read directly on both objects, so neither range may be null.
        return width == other.width && height == other.height
                && fpsRange.min == other.fpsRange.min && fpsRange.max == other.fpsRange.max;
    }

    @Override
    public int hashCode() {
        return (width * 65497 + height) * 251 + fpsRange.min * 31 + fpsRange.max;
    }

    @Override
    public String toString() {
        return width + "x" + height + "@" + fpsRange;
    }

    /**
     * 帧率范围, 单位为千分之一帧每秒
     */
    public static final class FpsRange {
        public final int min;
        public final int max;

        public FpsRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public String toString() {
            // Shown in frames per second: a 15000 to 30000 range prints as [15.0:30.0], and the
            // whole format as 640x480@[15.0:30.0].
            return "[" + (min / 1000.0f) + ":" + (max / 1000.0f) + "]";
        }
    }
}
