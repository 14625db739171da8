/*
 * Abstract contract for a local video sender, with no state or code of its own. It covers channel
 * binding, codec and encoder control, the sending and preview switches, camera or custom capture,
 * orientation, cropping, frame filtering and a shared EGL context. Several settings have setter
 * and getter pairs: rotate, mirror, filter enable and filter format. Three separate getters report
 * the encode, capture and output sizes.
 */
package com.netease.nrtc.video.receiver;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.common.VideoProfile;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

public abstract class SenderBase {

    /**
     * 绑定通道, 编码输出从此开始回调给发送模块
     */
    public abstract boolean attachChannel(long channelId);

    public abstract void resetCodec();

    public abstract boolean startRecording();

    public abstract void requestKeyFrame();

    /**
     * 设置通话时的协议版本 (0, 1, 2)
     */
    public abstract void setProtocolVersion(int protocol);

    public abstract void setCodec(int codecFormat, boolean highProfile);

    /**
     * 启用/禁用本地预览渲染
     */
    public abstract void enableRendering(boolean enable);

    public abstract boolean isSending();

    /**
     * 启用/禁用视频发送
     */
    public abstract void enableSending(boolean enable);

    /**
     * 设置固定裁剪比例: 0 不裁剪, 1 16:9, 2 4:3, 3 3:2, 4 1:1, 5 16:10
     */
    public abstract void setFixedCropRatio(int ratio);

    public abstract void setCanRotate(boolean canRotate);

    public abstract void setCanMirror(boolean canMirror);

    public abstract boolean canRotate();

    public abstract boolean canMirror();

    public abstract boolean isSoftwareFallback();

    public abstract void dispose();

    public abstract void setDeviceOrientation(int orientation);

    public abstract void setCaptureOrientation(int orientation);

    public abstract void setChannelIdValue(long channelId);

    public abstract VideoProfile getEncodeSize();

    public abstract VideoProfile getCaptureSize();

    public abstract VideoProfile getOutputSize();

    /**
     * 设置采集器 (摄像头或自定义采集)
     */
    public abstract int setCapturer(IVideoCapturer capturer);

    public abstract boolean isCapturerCustom();

    public abstract void startCapture(boolean front, int width, int height, int fps);

    public abstract void stopCapture();

    public abstract boolean setupRenderer(IVideoRender render, boolean mirror, int scalingType);

    public abstract void setVideoProfile(int width, int height, int fps);

    /**
     * @param state 1 开启, 0 关闭
     * @param mode  0 摄像头卡住跳帧, 1 暂停编码, 其他为固定编码间隔
     */
    public abstract void setEncoderQos(int state, int mode);

    public abstract void updateEncoderProfile(int bitrate, int fps, float scale);

    public abstract boolean isCapturing();

    public abstract void setFrameFilter(boolean enable);

    public abstract int setFrameFilterFormat(int format);

    public abstract int getFrameFilterFormat();

    public abstract boolean setSharedEglContext(EglBase.Context context);

    public abstract boolean isFrameFilterEnabled();
}
