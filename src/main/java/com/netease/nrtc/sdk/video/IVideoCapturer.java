/*
 * A capturer base holding one observer, which receives frames and start and stop events. onStart
 * and onStop are empty hooks for subclasses.
 */
package com.netease.nrtc.sdk.video;

/**
 * 视频采集器
 */
public abstract class IVideoCapturer {
    /**
     * volatile lets a reader on another thread see the latest registration. Each register call
     * replaces the observer rather than adding one.
     */
    private volatile VideoCapturerObserver observer;

    public interface VideoCapturerObserver {
        int onByteBufferFrameCaptured(byte[] data, int length, int width, int height, int rotation, int frameRate,
                                      int format, long timestamp, boolean front);

        int onTextureFrameCaptured(int width, int height, int textureId, float[] transformMatrix, int rotation,
                                   int frameRate, long timestamp, boolean front);

        void onCapturerStarted(boolean success);

        void onCapturerStopped();
    }

    public void registerObserver(VideoCapturerObserver observer) {
        this.observer = observer;
    }

    /**
     * Returns null before registerObserver has been called.
     */
    protected VideoCapturerObserver getObserver() {
        return this.observer;
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
