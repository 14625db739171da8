/*
 * Defines the abstract base for camera capturers, together with the interfaces through which
 * capture start, stop, errors, freezes and camera opening are reported. Subclasses supply
 * initialize, start, stop and format updates, and use the protected shared fields.
 */
package com.netease.nrtc.video.capture;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.CameraCapturer;
import com.netease.nrtc.video.camera.Camera1Helper;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

public abstract class CameraCapturerBase extends CameraCapturer {
    protected Context context;
    protected CameraEvents events;
    /**
     * Final and false, so this flag has the same value in every subclass.
     */
    protected final boolean capturingToTexture = false;
    protected CapturerListener listener;
    protected SurfaceTextureHelper surfaceTextureHelper;

    public interface CameraEvents {
        void onStarted();

        void onCameraError(String message);

        void onStopped();

        void onCameraFrozen(String message);

        void onCameraOpening(String cameraId);
    }

    public interface CaptureCallback {
    }

    public interface CapturerListener {
        void onError(String message);

        void onStateChanged(boolean front);
    }

    /**
     * Camera ids are expected to be decimal integer strings. A non-numeric id, or any exception
     * from the helper, is logged and reported as not front-facing.
     */
    public static boolean isFrontCamera(String cameraId) {
        try {
            return Camera1Helper.isFrontCamera(Integer.parseInt(cameraId));
        } catch (Exception e) {
            Trace.error("CameraVideoCapturer", "unknown camera");
            return false;
        }
    }

    public abstract void stopCapture();

    public abstract void startCapture(int width, int height, int frameRate);

    public abstract void initialize(Context context, boolean frontCamera, SurfaceTextureHelper surfaceTextureHelper, CameraEvents cameraEvents, CapturerListener capturerListener);

    public abstract void updateCaptureFormat(int width, int height, int framesPerSecond);
}
