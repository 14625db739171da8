/*
 * Converts Android Camera1 query results (preview sizes, fps ranges) into the project's Point and
 * FpsRange types, and tells whether a camera is front-facing, either from an already fetched
 * CameraInfo or by index with a bounds check and error logging.
 */
package com.netease.nrtc.video.camera;

import android.hardware.Camera;

import com.netease.nrtc.base.Point;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.capture.CameraCaptureFormat;

import java.util.ArrayList;
import java.util.List;

public final class Camera1Helper {

    static List<Point> toResolutions(List<Camera.Size> in) {
        List<Point> out = new ArrayList<>();
        for (Camera.Size s : in) {
            out.add(new Point(s.width, s.height));
        }
        return out;
    }

    /**
     * Each int array must hold at least two values; element 0 becomes the first FpsRange argument
     * and element 1 the second.
     */
    static List<CameraCaptureFormat.FpsRange> toFpsRanges(List<int[]> data) {
        List<CameraCaptureFormat.FpsRange> out = new ArrayList<>();
        for(int []range : data){
            out.add(new CameraCaptureFormat.FpsRange(range[0], range[1]));
        }
        return out;
    }

    static boolean isFrontFacing(Camera.CameraInfo info) {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public static boolean isFrontCamera(int index) {
        boolean isFront = false;
        // Out-of-range indexes return false before any query, so getCameraInfo only sees indexes 0
        // to getNumberOfCameras() minus one.
        if (index < 0 || index >= Camera.getNumberOfCameras()) {
            return false;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            isFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } catch (Exception e) {
            Trace.error("Camera1Helper_J", "getCameraInfo failed on index " + index + " :" + e.getMessage());
            return false;
        }
        return isFront;
    }
}
