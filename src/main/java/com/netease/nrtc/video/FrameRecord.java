/*
 * Mutable holder for one encoded frame's header fields and payload; of these, FrameQueue reads
 * only keyFrame.
 */
package com.netease.nrtc.video;

/**
 * 一帧编码后的视频数据及其帧头信息 (发送打包和接收解包共用)
 */
public final class FrameRecord {
    public int width;
    public int height;
    public int dataLen;
    public int rotation;
    public int flags;
    public byte frameType;
    public byte layerId;
    public byte gopIndex;
    public long timestamp;
    public long sequence;
    public long receiveTime;
    public byte[] data;
    public boolean keyFrame;
}
