/*
 * Runnable that stores one texture frame's id, transform matrix, size, rotation, rate, timestamp
 * and camera flag when it is created. When run, it passes them to the static
 * VideoSender.processTextureFrame on whichever thread executes the task.
 */
package com.netease.nrtc.video.receiver;

final class TextureFrameCaptureTask implements Runnable {
    private final VideoSender sender;
    private final int width;
    private final int height;
    private final int textureId;
    private final float[] transformMatrix;
    private final int rotation;
    private final int frameRate;
    private final long timestamp;
    private final boolean frontCamera;

    @Override
    public final void run() {
        VideoSender.processTextureFrame(this.sender, this.width, this.height, this.textureId, this.transformMatrix, this.rotation, this.frameRate, this.timestamp, this.frontCamera);
    }

    TextureFrameCaptureTask(VideoSender sender, int width, int height, int textureId, float[] transformMatrix, int rotation, int frameRate, long timestamp, boolean frontCamera) {
        this.sender = sender;
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        // The matrix array is stored as given, not copied, so writes to it before the task runs
        // reach the processing.
        this.transformMatrix = transformMatrix;
        this.rotation = rotation;
        this.frameRate = frameRate;
        this.timestamp = timestamp;
        this.frontCamera = frontCamera;
    }
}
