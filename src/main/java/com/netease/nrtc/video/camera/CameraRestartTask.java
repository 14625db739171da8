/*
 * Reopens the camera on the camera thread: resets the retry count, stops while keeping started
 * set, then starts again with the stored preview request.
 */
package com.netease.nrtc.video.camera;

final class CameraRestartTask implements Runnable {
    private final Camera1Capturer owner;

    @Override
    public final void run() {
        Camera1Capturer capturer = this.owner;
        capturer.retryCount = 0;
        capturer.stopCaptureOnCameraThread(false);
        capturer.startCaptureOnCameraThread(capturer.previewWidth, capturer.previewHeight, capturer.previewFps);
    }

    CameraRestartTask(Camera1Capturer owner) {
        this.owner = owner;
    }
}
