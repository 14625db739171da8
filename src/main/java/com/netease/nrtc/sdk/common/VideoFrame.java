/*
 * A plain mutable holder with public fields and no checks between them.
 */
package com.netease.nrtc.sdk.common;

/**
 * 交给应用滤镜处理的一帧视频
 */
public final class VideoFrame {
    public byte[] data;
    public byte[] dataMirror;
    public boolean dualInput;
    public int width;
    public int height;
    public int dataLen;
    public int rotation;
    public int format;
}
