/*
 * A singleton that relays camera availability to its listeners. start registers a callback with
 * the system camera service on the main looper. Each available or unavailable event is then passed
 * as true or false to every listener in a copy of the list.
 */
package com.netease.nrtc.monitor;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统状态监听: 相机重新可用时通知监听者
 */
public final class SystemMonitor {
    private static final SystemMonitor INSTANCE = new SystemMonitor();

    /**
     * This list is public and has no lock of its own. notifyAvailability copies it while holding
     * this object's monitor, which guards the copy only against writers that lock the same
     * monitor.
     */
    public final List<Listener> listeners = new ArrayList<>();

    public interface Listener {
        void onAvailabilityChanged(boolean available);
    }

    private final CameraManager.AvailabilityCallback cameraCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(String cameraId) {
            // The camera id is not passed on, so listeners cannot tell which camera changed.
            notifyAvailability(true);
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            notifyAvailability(false);
        }
    };

    public static SystemMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * 开始监听相机可用状态
     */
    public void start(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Events are posted through a Handler on the main looper, so listeners run on the main
        // thread.
        manager.registerAvailabilityCallback(this.cameraCallback, new Handler(Looper.getMainLooper()));
    }

    private void notifyAvailability(boolean available) {
        List<Listener> copy;
        synchronized (this) {
            // Iterating a copy lets a listener change the list during its callback without a
            // ConcurrentModificationException. It also keeps the lock released while listeners
            // run.
            copy = new ArrayList<>(this.listeners);
        }
        for (Listener listener : copy) {
            listener.onAvailabilityChanged(available);
        }
    }
}
