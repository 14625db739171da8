/*
 * Handles the end of an area autofocus pass. It logs the result and the focus rectangle, cancels
 * autofocus, and switches the camera back to continuous-video focus when that mode is supported.
 * Parameters are read from the camera passed to the callback but applied through the manager's
 * camera. Any exception is logged rather than thrown.
 */
package com.netease.nrtc.video.camera;

import android.hardware.Camera;

import com.netease.nrtc.base.Trace;

import java.util.List;

final class AreaFocusCallback implements Camera.AutoFocusCallback {
    private final AreaFocusManager manager;

    AreaFocusCallback(AreaFocusManager areaFocusManager) {
        this.manager = areaFocusManager;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        AreaFocusManager areaFocusManager = this.manager;
        Trace.info(areaFocusManager.tag, "Camera AreaFocus success:" + success + " Rect: " + areaFocusManager.focusArea);
        try {
            camera.cancelAutoFocus();
            camera.autoFocus(null);
            Camera.Parameters parameters = camera.getParameters();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            // The focus mode stays as it is when the list is null or lacks continuous-video, but
            // the parameters are still written back.
            if (supportedFocusModes != null && supportedFocusModes.contains("continuous-video")) {
                parameters.setFocusMode("continuous-video");
                Trace.info(areaFocusManager.tag, "set focus mode continuous-video");
            }
            areaFocusManager.camera.setParameters(parameters);
        } catch (Exception e) {
            Trace.error(areaFocusManager.tag, "Camera AreaFocus reset FOCUS_MODE_CONTINUOUS_VIDEO failed:" + e.getMessage());
        }
    }
}
