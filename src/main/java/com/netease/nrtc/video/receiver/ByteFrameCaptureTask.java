/*
 * Runnable that stores one byte-buffer frame's parameters when it is created. When run, it hands
 * them unchanged to the static VideoSender.processByteFrame, so the frame is processed on
 * whichever thread executes the task. All fields are final primitives or references, so a queued
 * task keeps the values it was given.
 */
package com.netease.nrtc.video.receiver;

final class ByteFrameCaptureTask implements Runnable {
    private final VideoSender sender;
    private final int bufferIndex;
    private final int length;
    private final int width;
    private final int height;
    private final int format;
    private final int frameRate;
    private final int rotation;
    private final boolean frontCamera;
    private final long timestamp;

    @Override
    public final void run() {
        VideoSender.processByteFrame(this.sender, this.bufferIndex, this.length, this.width, this.height, this.format, this.frameRate, this.rotation, this.frontCamera, this.timestamp);
    }

    ByteFrameCaptureTask(VideoSender sender, int bufferIndex, int length, int width, int height, int format, int frameRate, int rotation, boolean frontCamera, long timestamp) {
        this.sender = sender;
        this.bufferIndex = bufferIndex;
        this.length = length;
        this.width = width;
        this.height = height;
        this.format = format;
        this.frameRate = frameRate;
        this.rotation = rotation;
        this.frontCamera = frontCamera;
        this.timestamp = timestamp;
    }
}
