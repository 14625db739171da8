/*
 * Counts captured frames and, on a self-reposting check every 2 seconds, logs the fps for the last
 * period and resets the count. A period with no frames raises onCameraFrozen when events is not
 * null. For example, 30 frames in a period logs 15 fps. The checks continue until release removes
 * the pending task.
 */
package com.netease.nrtc.video.camera;

import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.capture.CameraCapturerBase;

/**
 * 相机帧率统计, 一个周期内没有帧时报告相机卡住
 */
final class FrameRateMonitor {
    private static final int CHECK_INTERVAL_MS = 2000;

    private final CameraCapturerBase.CameraEvents events;
    /**
     * Bound to the constructing thread's Looper, so the monitor must be created on a thread that
     * has one.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private int frameCount;

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            int fps = Math.round(frameCount * 1000.0f / CHECK_INTERVAL_MS);
            Trace.info("Camera1Capturer", "Camera fps: " + fps);
            if (frameCount == 0 && events != null) {
                events.onCameraFrozen("Camera freezed.");
            }
            frameCount = 0;
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    FrameRateMonitor(CameraCapturerBase.CameraEvents events) {
        this.events = events;
        this.handler.postDelayed(this.checkTask, CHECK_INTERVAL_MS);
    }

    void onFrameCaptured() {
        this.frameCount++;
    }

    void release() {
        this.handler.removeCallbacks(this.checkTask);
    }
}
