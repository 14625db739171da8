/*
 * Adds abstract camera controls to the capturer base: zoom, flash, switching cameras and metering.
 * setFlash and switchCamera return an int result.
 */
package com.netease.nrtc.sdk.video;

/**
 * 相机采集器: 缩放, 闪光灯, 切换摄像头, 测光
 */
public abstract class CameraCapturer extends IVideoCapturer {
    public abstract void setZoom(int zoom);

    public abstract int getCurrentZoom();

    public abstract int getMaxZoom();

    public abstract int setFlash(boolean open);

    public abstract int switchCamera();

    public abstract void setMeteringAreas(float x, float y);
}
