/*
 * Runnable that turns a Camera1Capturer's torch on or off. It reads the camera's parameters
 * through getParametersSafe, sets torch or off mode, and writes them back. A null parameter set
 * ends the run silently, and a runtime error from the camera is logged instead of thrown.
 */
package com.netease.nrtc.video.camera;

import android.hardware.Camera;

import com.netease.nrtc.base.Trace;

final class FlashTask implements Runnable {
    private final Camera1Capturer owner;
    private final boolean open;

    FlashTask(Camera1Capturer owner, boolean open) {
        this.owner = owner;
        this.open = open;
    }

    @Override
    public final void run() {
        Camera1Capturer capturer = this.owner;
        try {
            Camera.Parameters parameters = Camera1Capturer.getParametersSafe(capturer.camera);
            if (parameters == null) {
                return;
            }
            parameters.setFlashMode(this.open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            // With the Camera API, nothing reaches the device until the changed parameters are
            // passed to setParameters.
            capturer.camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Trace.error("Camera1Capturer", "setFlash failed " + e.getMessage());
        }
    }
}
