package com.netease.nrtc.video.receiver;

import com.netease.nrtc.video.core.ReceiverStats;
import com.netease.nrtc.video.render.IVideoRender;

/**
 * Contract for a per-session video receiver covering receiving, rendering, codec choice and
 * playback position.
 */
public abstract class ReceiverBase {

    /**
     * 启用/禁用视频接收
     *
     * @param enable true 启用, false 禁用
     */
    public abstract void setReceiving(boolean enable);

    /**
     * 获取接收状态
     */
    public abstract boolean isReceiving();

    /**
     * 启用/禁用视频渲染
     *
     * @param enable true 启用, false 禁用
     */
    public abstract void setRendering(boolean enable);

    /**
     * 设置播放位置
     *
     * @param timeStamp 时间戳
     */
    public abstract boolean setPlaybackTime(long timeStamp);

    /**
     * 设置通话时的协议版本
     *
     * @param protocol 协议版本
     */
    public abstract void setProtocolVersion(int protocol);

    /**
     * 设置视频设备方向
     */
    public abstract void setDeviceOrientation(int orientation);

    /**
     * 设置是否根据方向旋转
     */
    public abstract void setAutoRotate(boolean auto);

    /**
     * Binds a renderer with a mirror flag and scaling type to this receiver; returns false when
     * setup fails.
     */
    public abstract boolean setupRenderer(IVideoRender render, boolean mirror, int scalingType);

    /**
     * 请求渲染
     */
    public abstract boolean requestRender();

    /**
     * 获取Codec类型
     *
     * @return true 硬件解码
     */
    public abstract boolean isHardwareCodec();

    /**
     * 重置当前的视频解码器
     */
    public abstract void refreshCodec();

    /**
     * 设置视频编码类型
     */
    public abstract void setCodecType(int type);

    /**
     * Stops receiving and rendering and releases what the receiver holds.
     */
    public abstract void dispose();

    /**
     * Delivers one received packet; only the first length bytes of data are read.
     */
    public abstract void onFrame(int sequence, byte[] data, int length);

    /**
     * Returns a snapshot of the receive counters.
     */
    public abstract ReceiverStats getStatistics();

}
