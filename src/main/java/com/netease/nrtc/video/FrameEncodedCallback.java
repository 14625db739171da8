package com.netease.nrtc.video;

import java.nio.ByteBuffer;

/**
 * 编码器输出回调
 */
public interface FrameEncodedCallback {
    /**
     * @param rotation 帧的旋转角度
     */
    int onEncoded(ByteBuffer buf, int dataLength, int width, int height, byte frameType, byte layerId, long timestamp, int rotation);
}
