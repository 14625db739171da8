/*
 * Adapts Android's camera error callback to Camera1Capturer, passing only the error code to its
 * onCameraError and ignoring the Camera argument.
 */
package com.netease.nrtc.video.camera;

import android.hardware.Camera;

final class CameraErrorCallback implements Camera.ErrorCallback {
    private final Camera1Capturer owner;

    CameraErrorCallback(Camera1Capturer owner) {
        this.owner = owner;
    }

    @Override
    public final void onError(int error, Camera camera) {
        this.owner.onCameraError(error);
    }
}
