package com.netease.nrtc.video.camera;

import android.hardware.Camera;

import com.netease.nrtc.base.Trace;

final class ZoomTask implements Runnable {
    private final Camera1Capturer owner;
    private final int zoom;

    ZoomTask(Camera1Capturer owner, int zoom) {
        this.owner = owner;
        this.zoom = zoom;
    }

    @Override
    public final void run() {
        Camera1Capturer capturer = this.owner;
        try {
            Camera.Parameters parameters = Camera1Capturer.getParametersSafe(capturer.camera);
            if (parameters == null || !parameters.isZoomSupported()) {
                return;
            }
            // The request is clamped to the range 0..maxZoom, so -3 becomes 0 and 50 with maxZoom
            // 30 becomes 30.
            int z = Math.max(0, Math.min(this.zoom, capturer.maxZoom));
            parameters.setZoom(z);
            capturer.camera.setParameters(parameters);
            // The capturer's zoom is recorded only after setParameters succeeds, so a failure
            // leaves the previous value.
            capturer.zoom = z;
        } catch (RuntimeException e) {
            Trace.error("Camera1Capturer", "setZoom failed " + e.getMessage());
        }
    }
}
