// Stand-in for the NRTC native video engine (JNI, not rebuilt). Every call succeeds, except onTextureFrameCaptured (no GL).
// The "encoder" hands the last captured frame back through the frame listener's onEncoded: an H.264 start code and NAL
// header (0x65 key frame, 0x41 otherwise) followed by the frame cut to the crop size, at the registered codec size.
// The first frame after a codec is registered and after requestKeyFrame is a key frame. The "decoder" reports size changes and the frame rate.
package com.netease.nrtc.video;

import android.os.SystemClock;

import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.nio.ByteBuffer;

public class VideoNative {
    public final long nativeHandle = 1L;
    private volatile FrameListener frameListener;
    private SurfaceTextureHelper textureHelper;
    private byte[] frame = new byte[0];
    private int frameLen;
    private int cropWidth;
    private int cropHeight;
    private int codecWidth;
    private int codecHeight;
    private volatile boolean keyFramePending = true;
    private int remoteWidth;
    private int remoteHeight;
    private int remoteRotation;
    private int remoteFrames;
    private long rateWindowStart = -1;

    public void setSessionId(long sessionId) {
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public void setRenderer(long rendererHandle) {
    }

    public void setTextureHelper(SurfaceTextureHelper helper) {
        textureHelper = helper;
    }

    public boolean setPlaybackTime(long playbackTime) {
        return true;
    }

    public void setEglContext(EglBase.Context context) {
    }

    public int registerReceiveCodec(long handle, int codec, int width, int height) {
        return 0;
    }

    public int onRemoteFrameRending(long handle, byte[] data, int len, boolean keyFrame, int width, int height, int rotation, long timestamp) {
        FrameListener listener = frameListener;
        if (listener == null) {
            return 0;
        }
        if (width != remoteWidth || height != remoteHeight || rotation != remoteRotation) {
            remoteWidth = width;
            remoteHeight = height;
            remoteRotation = rotation;
            listener.onVideoSizeChanged(width, height, rotation);
        }
        long now = SystemClock.elapsedRealtime();
        if (rateWindowStart < 0) {
            rateWindowStart = now;
        } else {
            remoteFrames++;
        }
        if (now - rateWindowStart >= 1000) {
            listener.onFrameRate((int) (remoteFrames * 1000L / (now - rateWindowStart)));
            remoteFrames = 0;
            rateWindowStart = now;
        }
        return 0;
    }

    public int onFrameCaptured(long handle, byte[] data, int len, int format, int width, int height, int rotation, boolean mirror,
                               int outWidth, int outHeight, byte[] filterOut, int filterFormat) {
        keepFrame(data, Math.min(len, outWidth * outHeight * 3 / 2), outWidth, outHeight);
        if (filterOut != null) {
            System.arraycopy(frame, 0, filterOut, 0, Math.min(frameLen, filterOut.length));
        }
        return 0;
    }

    public int pushFilteredFrame(byte[] data, byte[] mirrorData, int format, int len, int width, int height, boolean bypass, int rotation) {
        if (!bypass && data != null) {
            keepFrame(data, Math.min(len, width * height * 3 / 2), width, height);
        }
        return 0;
    }

    private void keepFrame(byte[] data, int len, int width, int height) {
        if (frame.length < len) {
            frame = new byte[len];
        }
        System.arraycopy(data, 0, frame, 0, len);
        frameLen = len;
        cropWidth = width;
        cropHeight = height;
    }

    public void encodeCaptureFrame(long handle, boolean dualInput, long captureTime, int encodeRotation, int inverseRotation, boolean mirror) {
        FrameListener listener = frameListener;
        if (listener == null) {
            return;
        }
        boolean key = keyFramePending;
        keyFramePending = false;
        ByteBuffer out = ByteBuffer.allocate(5 + frameLen);
        out.put(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)}).put(frame, 0, frameLen);
        int width = codecWidth > 0 ? codecWidth : cropWidth;
        int height = codecHeight > 0 ? codecHeight : cropHeight;
        listener.onEncoded(out, out.position(), width, height, (byte) (key ? 1 : 0), (byte) 0, captureTime, encodeRotation);
    }

    public void renderCaptureFrame(long handle, boolean dualInput, int rotation, boolean mirror) {
    }

    public int onTextureFrameCaptured(long handle, int width, int height, int textureId, float[] matrix, int rotation, long timestamp,
                                      boolean sending, boolean rendering, int renderRotation) {
        return -1;
    }

    public void resetCodec() {
    }

    public void requestKeyFrame(long handle) {
        keyFramePending = true;
    }

    public void setFrameRate(long handle, int frameRate) {
    }

    public void setBitrate(long handle, int bitrate) {
    }

    public int registerSendCodec(long handle, int codecType, int width, int height, int frameRate, int bitrate, int maxBitrate,
                                 int networkClass, boolean highProfile, String config) {
        codecWidth = width;
        codecHeight = height;
        keyFramePending = true;
        return 0;
    }
}
