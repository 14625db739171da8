/*
 * Holds the camera, context, focus rectangle and log tag that its autofocus callback reads when a
 * focus pass completes; the constructor binds that callback to this instance.
 */
package com.netease.nrtc.video.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import com.netease.nrtc.video.capture.CameraCapturerBase.CaptureCallback;

public final class AreaFocusManager {
    Camera camera;
    CaptureCallback callback;
    Context context;
    Camera.AutoFocusCallback autoFocusCallback;
    Rect focusArea;
    String tag = "AreaFocus";

    AreaFocusManager(Context context) {
        this.context = context;
        this.autoFocusCallback = new AreaFocusCallback(this);
    }

    // Camera focus areas use coordinates in the range [-1000, 1000].
    static int clamp(int i) {
        // For example, 1200 becomes 1000 and -1500 becomes -1000.
        if (i > 1000) {
            return 1000;
        }
        if (i < -1000) {
            return -1000;
        }
        return i;
    }
}
