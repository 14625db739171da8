/*
 * Turns frames from a camera or custom capturer into encoded video for a channel and an optional
 * local preview, doing all per-frame work on one dedicated handler thread. Capturer callbacks
 * validate each frame, copy byte frames into one of two pooled buffers, and post a task that ends
 * in processByteFrame or processTextureFrame. Those methods drop frames through the
 * RateController, work out crop, rotation and mirroring, and push frames to VideoNative for
 * encoding and rendering before releasing the buffer or texture. Most configuration setters called
 * from other threads only record values and dirty flags under configLock, inputLock and similar
 * locks. The send thread consumes those flags on its next frame, re-registering the codec or
 * updating rate and bitrate. Encoded output returns through onEncoded and is queued on the same
 * thread; dispose runs a final task there, queues the thread's shutdown, and releases renderers
 * and capture.
 */
package com.netease.nrtc.video.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.base.Checks;
import com.netease.nrtc.base.Point;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.ThreadChecker;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.engine.impl.EngineSession;
import com.netease.nrtc.engine.impl.EngineState;
import com.netease.nrtc.monitor.Monitor;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.SystemInfo;
import com.netease.nrtc.utility.net.NetworkUtil;
import com.netease.nrtc.utility.image.ImageUtils;
import com.netease.nrtc.utility.profile.ProfileController;
import com.netease.nrtc.utility.profile.VideoProfileState;
import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.FrameListener;
import com.netease.nrtc.video.FrameRecord;
import com.netease.nrtc.video.RateController;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.capture.CameraCapturerBase;
import com.netease.nrtc.video.codec.CodecConfig;
import com.netease.nrtc.video.common.CodecHelper;
import com.netease.nrtc.video.common.SenderListener;
import com.netease.nrtc.video.common.VideoProfile;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBaseFactory;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RenderCommon;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.nrtc.video.render.SurfaceRender;
import com.netease.nrtc.video.packet.frame.FramePacker;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 视频发送模块，使用摄像头进行视频采集
 */
public final class VideoSender extends SenderBase implements FrameEncodedCallback, FrameListener.FrameListenerCallback, RendererEvents
{
    /**
     * Number of frames still to skip before encoding begins. The constructor sets it to 2, and the
     * byte-frame path counts it down only while sending, so the first two such frames are not
     * encoded. The texture path ignores it.
     */
    int skipFrames;
    FrameRecord frameRecord;
    private int captureOrientation;
    private AtomicInteger frameCounter;
    private boolean useCustomCapturer;
    private String cameraId;
    private final Object capturerLock;
    private final Object cameraIdLock;
    /**
     * Set from the capturer observer's start and stop callbacks. setCapturer and startCapture
     * refuse to proceed while it is true, and stopCapture clears it.
     */
    private AtomicBoolean capturing;
    private EglBase sharedEglContext;
    private final Object eglLock;
    /**
     * Multiplier on the 20000 ms stats logging interval in logCaptureStats; setVideoProfile resets
     * it to 1.
     */
    private int statsPeriod;
    private int statsCounter;
    private long lastStatTime;
    private long cameraInputCount;
    private long dropByBufferCount;
    private final Object channelLock;

    private IVideoCapturer.VideoCapturerObserver capturerObserver;
    private CameraCapturerBase.CameraEvents cameraEventListener;
    private CameraCapturerBase.CapturerListener cameraSwitchListener;
    private boolean renderMirror;
    private int renderScalingType;

    private int captureWidth;
    private int captureHeight;
    private int captureFps;
    int inputWidth;
    int inputHeight;
    int inputRotation;
    int captureFrameRate;
    int frameWidth;
    int frameHeight;
    boolean bitrateChanged;
    boolean frameRateChanged;
    boolean scaleChanged;
    private int encodeWidth;
    private int encodeHeight;
    private int encodeFps;
    int cropWidth;
    int cropHeight;
    byte[] filterBuffer;
    byte[] filterMirrorBuffer;
    long channelId;
    byte[] frameBuffer;
    byte[] packetBuffer;
    SurfaceTextureHelper textureHelper;
    private IVideoCapturer capturer;
    AtomicBoolean frameFilterEnabled = new AtomicBoolean(false);
    /**
     * Pixel format handed to the frame filter. setFrameFilterFormat accepts only 1 or 13, and 13
     * is the starting value.
     */
    AtomicInteger frameFilterFormat = new AtomicInteger(13);
    byte gopIndex = 0;
    long sentFrames = 0L;
    SenderListener listener = null;
    /**
     * Two reusable copies of incoming byte frames, indexed by the slot from acquireBufferIndex.
     * Each grows to the caller's array length and is then reused, so at most two byte frames can
     * be queued or in flight at once.
     */
    byte[][] frameBuffers = new byte[2][];
    /**
     * A true entry marks a slot as free. acquireBufferIndex flips it to false and
     * releaseBufferIndex sets it back to true, both under bufferLock.
     */
    private boolean[] bufferInUse = new boolean[2];
    private final Object bufferLock = new Object();
    NativeVideoRenderer nativeRenderer = null;
    IVideoRender renderer = null;
    final Object rendererLock = new Object();
    private final Object lifecycleLock = new Object();
    private final Object captureLock = new Object();
    final Object inputLock = new Object();
    int fixedCropRatio = 0;
    /**
     * Starts true so the first frame computes cropWidth and cropHeight. setFixedCropRatio sets it
     * again, and processByteFrame clears it under configLock after reading it.
     */
    boolean cropDirty = true;
    int protocolVersion = 2;
    /**
     * Forces a full codec registration on the next sending frame. setCodec, resetCodec or an
     * output size change set it, and the send thread clears it once registration has been
     * attempted.
     */
    boolean codecDirty = true;
    private int codecFormat = -1;
    private boolean highProfile = false;
    int frameFlags = 0;
    private int codecType = 1;
    private boolean useSmallConfig = false;
    int bitrate = 0;
    /**
     * Encoder down-scale factor, kept in (0, 1] by updateEncoderProfile. It is applied to
     * frameWidth and frameHeight only for QoS registrations and in getOutputSize, and a full
     * registration resets it to 1.0.
     */
    private float scaleRatio = 1.0F;
    final Object configLock = new Object();
    VideoFrame filterFrame = new VideoFrame();
    boolean firstFrameReported = false;
    boolean firstFilterFrameReported = false;
    private boolean sending = false;
    private final Object sendingLock = new Object();
    private boolean rendering = false;
    private final Object renderingLock = new Object();
    private int deviceOrientation = 0;
    private final Object orientationLock = new Object();
    AtomicBoolean cameraFreezeFlag = new AtomicBoolean(false);
    AtomicBoolean qosFlag = new AtomicBoolean(false);
    /**
     * -1 means every frame may be encoded. Any other value N, set through setEncoderQos, encodes
     * only frames whose running encodeFrameCounter is a multiple of N.
     */
    int fixedFrameInterval = -1;
    long dropByFpsCount = 0L;
    final Object statsLock = new Object();
    /**
     * Volatile so the setters need no lock. For front-camera frames this flag drives preview
     * mirroring, and canMirrorFlag drives encode mirroring.
     */
    volatile boolean canRotateFlag = true;
    volatile boolean canMirrorFlag = false;
    long encodeFrameCounter = 0L;
    Context context;
    EngineSession session;
    RateController rateController;
    FramePacker framePacker;
    private Handler handler;
    ThreadChecker threadChecker;
    VideoNative videoNative;

    /**
     * Runs on the send thread for each posted byte frame and reads the pixels from
     * frameBuffers[bufferIndex]. It drops the frame when the rate controller says so and applies
     * pending rate and bitrate changes. It recomputes the crop when input size, rotation or crop
     * ratio change, then hands the frame to native code rotated by 0 or 180 degrees. The frame may
     * then pass through the listener's filter before it is encoded and rendered. Every path,
     * including early drops, releases the buffer slot so the observer can reuse it.
     */
    static void processByteFrame(final VideoSender sender, final int bufferIndex, final int length, final int width, final int height, final int format, final int frameRate, final int rotation, final boolean frontCamera, final long timestamp) {
        sender.threadChecker.checkIsOnValidThread();
        // Timestamps given to the encoder are relative to EngineState.baseTimestamp.
        final long captureTime = timestamp - EngineState.baseTimestamp;
        final byte[] data = sender.frameBuffers[bufferIndex];
        // The frame is reported to the controller before asking whether to drop it. A dropped
        // frame is only counted in dropByFpsCount and then released at the end.
        sender.rateController.onFrameInput();
        if (sender.rateController.shouldDropFrame()) {
            synchronized (sender.statsLock) {
                sender.dropByFpsCount += 1L;
            }
        } else {
            // Consumes rate and bitrate changes recorded by updateEncoderProfile. The flags are
            // cleared only after the native setters return, under the same lock that set them.
            synchronized (sender.configLock) {
                if (sender.frameRateChanged) {
                    sender.updateFrameRate();
                    sender.frameRateChanged = false;
                }
                if (sender.bitrateChanged) {
                    sender.updateBitrate(sender.bitrate);
                    sender.bitrateChanged = false;
                }
            }
            final int deviceOrientation = sender.getDeviceOrientation();
            final int captureOrientation = sender.getCaptureOrientation();
            boolean sizeChanged = false;
            boolean fpsChanged;
            // Keeps the latest input geometry and capture rate. A size or rotation change forces a
            // crop recompute below. A rate change pushes a new target rate to the encoder only
            // when no re-registration is pending.
            synchronized (sender.inputLock) {
                if (sender.inputWidth != width || sender.inputHeight != height || sender.inputRotation != rotation) {
                    sender.inputWidth = width;
                    sender.inputHeight = height;
                    sender.inputRotation = rotation;
                    sizeChanged = true;
                }
                if (sender.captureFrameRate != frameRate) {
                    sender.captureFrameRate = frameRate;
                    fpsChanged = true;
                } else {
                    fpsChanged = false;
                }
            }
            final int frameRotation;
            // Rotation still to apply, combining the camera rotation with the device orientation
            // in opposite directions for front and back cameras. Example: rotation 270 with device
            // orientation 90 gives (270+360-90)%360 = 180 for the front camera and (90+270)%360 =
            // 0 for the back camera.
            if (frontCamera) {
                frameRotation = (rotation + 360 - deviceOrientation) % 360;
            } else {
                frameRotation = (deviceOrientation + rotation) % 360;
            }
            // Mirroring only applies to front-camera frames: canRotateFlag selects preview
            // mirroring and canMirrorFlag selects encode mirroring. When both are on, mirrorBoth
            // goes to the native capture call. When exactly one is on, mirrorDiffers lets the
            // later encode or render call carry its own mirror flag.
            final boolean mirrorPreview = frontCamera && sender.canRotateFlag;
            final boolean mirrorEncode = frontCamera && sender.canMirrorFlag;
            final boolean mirrorBoth = mirrorPreview && mirrorEncode;
            final boolean mirrorDiffers = mirrorPreview != mirrorEncode;
            final boolean filterEnabled = sender.frameFilterEnabled.get();
            int filterFormat = sender.frameFilterFormat.get();
            final boolean updateCrop;
            final int cropRatio;
            // Reads the crop ratio and clears cropDirty in one critical section. A concurrent
            // setFixedCropRatio is therefore seen either now or on the next frame, and is never
            // lost.
            synchronized (sender.configLock) {
                updateCrop = sender.cropDirty || sizeChanged;
                cropRatio = sender.fixedCropRatio;
                sender.cropDirty = false;
            }
            // cropWidth and cropHeight persist between frames and are only recomputed here. Ratio
            // 0 keeps the full input size, and ratios 1, 2, 3 and 5 choose an aspect that is
            // flipped for portrait input. Any other value only floors the size to a multiple of 4.
            if (updateCrop) {
                sender.cropWidth = sender.inputWidth;
                sender.cropHeight = sender.inputHeight;
                final int sourceWidth = sender.cropWidth;
                final int sourceHeight = sender.cropHeight;
                int ratioWidth = 0;
                int ratioHeight = 0;
                if (cropRatio == 0) {
                    sender.cropWidth = sourceWidth;
                    sender.cropHeight = sourceHeight;
                } else {
                    // work in units of 4 pixels so the cropped size stays aligned
                    int alignedWidth = sourceWidth / 4;
                    int alignedHeight = sourceHeight / 4;
                    final boolean portrait = alignedHeight >= alignedWidth;
                    switch (cropRatio) {
                        case 1:
                            ratioHeight = portrait ? 16 : 9;
                            ratioWidth = portrait ? 9 : 16;
                            break;
                        case 2:
                            ratioHeight = portrait ? 4 : 3;
                            ratioWidth = portrait ? 3 : 4;
                            break;
                        case 3:
                            ratioHeight = portrait ? 3 : 2;
                            ratioWidth = portrait ? 2 : 3;
                            break;
                        case 4:
                            ratioWidth = 1;
                            ratioHeight = 1;
                            break;
                        case 5:
                            ratioHeight = portrait ? 16 : 10;
                            ratioWidth = portrait ? 10 : 16;
                            break;
                        default:
                            ratioWidth = 0;
                            ratioHeight = 0;
                            break;
                    }
                    // Fits the largest whole multiple of the ratio inside the aligned size.
                    // Example: 640x480 with ratio 1 gives 160x120 units in landscape 16:9, so
                    // unitsWide is 10 and unitsHigh is 13. The crop is 160x90 units, or 640x360
                    // pixels. Ratio 4 on the same input gives 480x480.
                    if (ratioHeight * ratioWidth != 0) {
                        final int unitsWide = alignedWidth / ratioWidth;
                        final int unitsHigh = alignedHeight / ratioHeight;
                        alignedWidth = Math.min(unitsHigh, unitsWide) * ratioWidth;
                        alignedHeight = Math.min(unitsHigh, unitsWide) * ratioHeight;
                    }
                    sender.cropWidth = alignedWidth << 2;
                    sender.cropHeight = alignedHeight << 2;
                    // An input too small for the chosen ratio, such as one under 4 pixels wide,
                    // yields a zero area. The crop then falls back to the full input, and the log
                    // shows 1:1.
                    if (sender.cropWidth * sender.cropHeight == 0) {
                        sender.cropWidth = sourceWidth;
                        sender.cropHeight = sourceHeight;
                        ratioWidth = 1;
                        ratioHeight = 1;
                    }
                }
                Trace.info("VideoSender", "video crop size (" + sourceWidth + "x" + sourceHeight + "->" + sender.cropWidth + "x" + sender.cropHeight + "@" + ratioWidth + ":" + ratioHeight + ")");
            }
            // Quarter-turn frames are not fully rotated in the native capture call. Adding 90 or
            // 270 here makes nativeRotation always 0 or 180: frameRotation 90 plus 270 gives 0,
            // and 90 plus 90 with mirrorBoth gives 180. The remaining quarter turn is applied
            // later through extraRotation.
            int extraRotation;
            if (frameRotation != 90 && frameRotation != 270) {
                extraRotation = 0;
            } else if (mirrorBoth) {
                extraRotation = 90;
            } else {
                extraRotation = 270;
            }
            int outWidth = sender.cropWidth;
            int outHeight = sender.cropHeight;
            final int maxSide = Math.max(outWidth, outHeight);
            // The filter buffers are sized for a square of the longer crop side, so a frame fits
            // whether or not it is later turned by 90 degrees. They only grow, and both are
            // reallocated together.
            final int bufferSize = ImageUtils.getFrameSize(filterFormat, maxSide, maxSide);
            if (sender.filterBuffer == null || bufferSize > sender.filterBuffer.length) {
                sender.filterBuffer = new byte[bufferSize];
                sender.filterMirrorBuffer = new byte[bufferSize];
            }
            final VideoNative videoNative = sender.videoNative;
            final int nativeRotation = (frameRotation + extraRotation) % 360;
            final byte[] filterOutput = filterEnabled ? sender.filterBuffer : null;
            // Only a zero return continues. Any other result skips filtering, encoding and
            // rendering and goes straight to the buffer release at the end. The filter buffer is
            // passed only when filtering is enabled.
            if (videoNative.onFrameCaptured(videoNative.nativeHandle, data, length, format, width, height, nativeRotation, mirrorBoth, outWidth, outHeight, filterOutput, filterFormat) == 0) {
                if (!sender.firstFrameReported) {
                    if (sender.listener != null) {
                        sender.listener.onFirstFrameAvailable(sender.channelId);
                    }
                    sender.firstFrameReported = true;
                    Trace.info("VideoSender", sender.channelId, "onFirstFrameAvailable.");
                }
                // Converts the compensation into the quarter turn still owed: 270 becomes 90 and
                // 90 stays 90. After this step extraRotation is 90 for quarter-turn frames and 0
                // for all others.
                if (!mirrorBoth) {
                    extraRotation = (360 - extraRotation) % 360;
                }
                boolean dualInput = false;
                if (!filterEnabled) {
                    filterFormat = 1;
                }
                boolean nativeMirror;
                // With filtering on and a listener set, the listener may replace the size,
                // rotation, format and length in filterFrame. With filtering on but no listener,
                // nothing is pushed and the frame goes straight on to encoding.
                if (filterEnabled) {
                    if (sender.listener != null) {
                        sender.filterFrame.data = sender.filterBuffer;
                        sender.filterFrame.dataMirror = sender.filterMirrorBuffer;
                        sender.filterFrame.dualInput = false;
                        sender.filterFrame.width = outWidth;
                        sender.filterFrame.height = outHeight;
                        sender.filterFrame.dataLen = bufferSize;
                        sender.filterFrame.rotation = extraRotation;
                        sender.filterFrame.format = filterFormat;
                        // mirrorDiffers is passed as a hint. If the filter sets dualInput,
                        // filterMirrorBuffer is pushed as a second input and nativeMirror is
                        // turned off.
                        boolean filtered = sender.listener.onVideoFrameFilter(sender.filterFrame, mirrorDiffers);
                        if (!sender.firstFilterFrameReported) {
                            sender.firstFilterFrameReported = true;
                            Trace.info("VideoSender", sender.channelId, "report first frame filter[maybeDualInput: " + mirrorDiffers + ", dualInput:" + sender.filterFrame.dualInput + "]");
                        }
                        // A true result pushes the data in filterBuffer back with the size,
                        // format, length and rotation the filter reported. The frame continues
                        // only if that native push returns 0.
                        if (filtered) {
                            final int dataLen = sender.filterFrame.dataLen;
                            outWidth = sender.filterFrame.width;
                            outHeight = sender.filterFrame.height;
                            extraRotation = sender.filterFrame.rotation;
                            dualInput = sender.filterFrame.dualInput;
                            nativeMirror = !sender.filterFrame.dualInput;
                            final int filteredFormat = sender.filterFrame.format;
                            filtered = sender.videoNative.pushFilteredFrame(sender.filterBuffer, nativeMirror ? null : sender.filterMirrorBuffer, filteredFormat, dataLen, outWidth, outHeight, false, extraRotation) == 0;
                        } else {
                            nativeMirror = mirrorDiffers;
                            dualInput = false;
                        }
                        // A false filter result or a failed push drops the frame after its slot is
                        // released, so it is neither encoded nor rendered.
                        if (!filtered) {
                            sender.releaseBufferIndex(bufferIndex);
                            return;
                        }
                    } else {
                        nativeMirror = mirrorDiffers;
                    }
                } else {
                    // Without filtering, a push with no data and the true flag is still made,
                    // carrying only the remaining quarter turn. A non-zero result drops the frame.
                    if (sender.videoNative.pushFilteredFrame(null, null, 0, 0, 0, 0, true, extraRotation) != 0) {
                        sender.releaseBufferIndex(bufferIndex);
                        return;
                    }
                    nativeMirror = mirrorDiffers;
                }
                boolean codecReset = false;
                boolean scaleReset = false;
                // The orientation sent with the encoded frame combines capture and device
                // orientation, and inverseRotation is its complement, for example 90 and 270.
                // totalRotation decides whether the encoded frame is taller than it is wide.
                final int encodeRotation = (captureOrientation + deviceOrientation) % 360;
                final int inverseRotation = (360 - encodeRotation) % 360;
                final int totalRotation = (extraRotation + encodeRotation) % 360;
                // A quarter turn in total swaps the output dimensions. For example, a 640x360 crop
                // with extraRotation 90 and encodeRotation 0 becomes a 360x640 frame.
                if (totalRotation == 90 || totalRotation == 270) {
                    final int swap = outWidth;
                    outWidth = outHeight;
                    outHeight = swap;
                }
                // A new output size marks the codec dirty so it is re-registered at the new
                // dimensions. scaleChanged is consumed here, while codecDirty stays set until
                // registration is attempted.
                synchronized (sender.configLock) {
                    if (sender.frameWidth != outWidth || sender.frameHeight != outHeight) {
                        sender.codecDirty = true;
                        sender.frameWidth = outWidth;
                        sender.frameHeight = outHeight;
                    }
                    if (sender.codecDirty) {
                        codecReset = true;
                    }
                    if (sender.scaleChanged) {
                        scaleReset = true;
                        sender.scaleChanged = false;
                    }
                }
                // Registration follows a priority. A dirty codec gets a full registration;
                // otherwise a scale change gets a QoS registration at the scaled size; otherwise a
                // changed capture rate only updates the target frame rate.
                if (sender.isSending()) {
                    if (codecReset) {
                        sender.registerCodecSafe(false);
                        synchronized (sender.configLock) {
                            sender.codecDirty = false;
                        }
                    } else if (scaleReset) {
                        sender.registerCodecSafe(true);
                    } else if (fpsChanged) {
                        sender.updateFrameRate();
                    }
                    if (sender.skipFrames <= 0) {
                        sender.encodeFrameCounter += 1L;
                        // With no fixed interval every frame is a candidate; with interval N only
                        // every Nth counted frame is, so interval 3 encodes counter values 3, 6
                        // and 9. A set cameraFreezeFlag swallows exactly one candidate and clears
                        // itself. qosFlag suppresses encoding unless a fixed interval is in force.
                        if (sender.fixedFrameInterval != -1 && sender.encodeFrameCounter % sender.fixedFrameInterval == 0L || sender.fixedFrameInterval == -1) {
                            if (sender.cameraFreezeFlag.get() && sender.fixedFrameInterval == -1) {
                                sender.cameraFreezeFlag.set(false);
                            } else if (!sender.qosFlag.get() || sender.fixedFrameInterval != -1) {
                                // Mirror and dual-input flags reach the encoder only when encode
                                // mirroring is on and preview mirroring is off. When both are on,
                                // mirroring was already requested in the capture call.
                                final boolean mirrorFlag = mirrorEncode && mirrorDiffers && nativeMirror;
                                final boolean dualFlag = mirrorEncode && mirrorDiffers && dualInput;
                                videoNative.encodeCaptureFrame(videoNative.nativeHandle, dualFlag, captureTime, encodeRotation, inverseRotation, mirrorFlag);
                            }
                        }
                    } else {
                        sender.skipFrames--;
                    }
                }
                // Preview rendering is independent of sending. The preview rotation undoes display
                // plus device rotation, so display rotation 90 and device orientation 0 give 270.
                // Its mirror flags follow the encode case with the roles of preview and encode
                // swapped.
                if (sender.isRendering()) {
                    final int renderRotation = (360 - (ImageUtils.getDisplayRotation(sender.context) + deviceOrientation) % 360) % 360;
                    final boolean mirrorFlag = mirrorPreview && mirrorDiffers && nativeMirror;
                    final boolean dualFlag = mirrorPreview && mirrorDiffers && dualInput;
                    videoNative.renderCaptureFrame(videoNative.nativeHandle, dualFlag, renderRotation, mirrorFlag);
                }
            }
        }
        // Releases the slot for every frame that reaches this point, whether it was dropped by
        // rate, failed in native capture, or was fully processed.
        sender.releaseBufferIndex(bufferIndex);
    }

    /**
     * Runs on the send thread for a texture frame. It follows the byte path's rate drop,
     * pending-change handling and codec registration, but does no cropping, filtering or
     * skipFrames counting. Front-camera mirroring is done by flipping the transform matrix, and
     * VideoNative.onTextureFrameCaptured receives the texture with the sending and rendering
     * flags. Whenever that call is not made or fails, the frame is handed back to textureHelper.
     */
    static void processTextureFrame(final VideoSender sender, final int width, final int height, final int textureId, final float[] transformMatrix, final int rotation, final int frameRate, final long timestamp, final boolean frontCamera) {
        sender.threadChecker.checkIsOnValidThread();
        final long captureTime = timestamp - EngineState.baseTimestamp;
        int result = -1;
        sender.rateController.onFrameInput();
        if (sender.rateController.shouldDropFrame()) {
            synchronized (sender.statsLock) {
                sender.dropByFpsCount += 1L;
            }
        } else {
            synchronized (sender.configLock) {
                if (sender.frameRateChanged) {
                    sender.updateFrameRate();
                    sender.frameRateChanged = false;
                }
                if (sender.bitrateChanged) {
                    sender.updateBitrate(sender.bitrate);
                    sender.bitrateChanged = false;
                }
            }
            // Front-camera textures are mirrored by multiplying the transform with a horizontal
            // flip, not by a mirror flag.
            final float[] matrix = frontCamera ? RenderCommon.multiplyMatrices(transformMatrix, RenderCommon.horizontalFlipMatrix()) : transformMatrix;
            final boolean fpsChanged;
            synchronized (sender.inputLock) {
                if (sender.inputWidth != width || sender.inputHeight != height || sender.inputRotation != rotation) {
                    sender.inputWidth = width;
                    sender.inputHeight = height;
                    sender.inputRotation = rotation;
                }
                if (sender.captureFrameRate != frameRate) {
                    sender.captureFrameRate = frameRate;
                    fpsChanged = true;
                } else {
                    fpsChanged = false;
                }
            }
            // The first frame is reported before any native call, so it is reported even if
            // encoding later fails.
            if (!sender.firstFrameReported) {
                if (sender.listener != null) {
                    sender.listener.onFirstFrameAvailable(sender.channelId);
                }
                sender.firstFrameReported = true;
                Trace.info("VideoSender", sender.channelId, "onFirstFrameAvailable.");
            }
            // The output size swaps for 90 or 270 degree rotation; for example, 1280x720 at
            // rotation 90 gives 720x1280.
            final int normalizedRotation = rotation % 360;
            final int outHeight;
            final int outWidth;
            if (normalizedRotation != 90 && normalizedRotation != 270) {
                outHeight = height;
                outWidth = width;
            } else {
                outHeight = width;
                outWidth = height;
            }
            final boolean codecReset;
            final boolean scaleReset;
            synchronized (sender.configLock) {
                if (sender.frameWidth != outWidth || sender.frameHeight != outHeight) {
                    sender.codecDirty = true;
                    sender.frameWidth = outWidth;
                    sender.frameHeight = outHeight;
                }
                codecReset = sender.codecDirty;
                if (sender.scaleChanged) {
                    scaleReset = true;
                    sender.scaleChanged = false;
                } else {
                    scaleReset = false;
                }
            }
            final boolean sending = sender.isSending();
            final boolean rendering = sender.isRendering();
            if (sending) {
                // Texture registrations pass the shared EGL context. A failure with a hardware
                // codec disables hardware codecs globally and retries. If it still fails and the
                // codec type is 5, EngineState.connected is cleared so the next selectCodec call,
                // which reads it, can pick another codec, and one more attempt is made. codecDirty
                // is cleared even if every attempt fails.
                if (codecReset) {
                    int registerResult = sender.registerCodec(false, true);
                    if (registerResult != 0) {
                        if (sender.isSoftwareFallback()) {
                            Trace.error("VideoSender", "register codec failed, fallback to sw!");
                            CodecHelper.setHardwareCodecAllowed(false);
                            registerResult = sender.registerCodec(false, true);
                            if (registerResult != 0) {
                                Trace.error("VideoSender", "register codec failed again!");
                            }
                        }
                        if (registerResult != 0 && sender.isH264Fallback()) {
                            EngineState.connected = false;
                            if (sender.registerCodec(false, true) != 0) {
                                Trace.error("VideoSender", "register codec failed again!");
                            }
                        }
                    }
                    synchronized (sender.configLock) {
                        sender.codecDirty = false;
                    }
                } else if (scaleReset) {
                    if (sender.registerCodec(true, true) != 0 && sender.isSoftwareFallback()) {
                        Trace.error("VideoSender", "register codec by qos failed, fallback to sw!");
                        CodecHelper.setHardwareCodecAllowed(false);
                        if (sender.registerCodec(true, true) != 0) {
                            Trace.error("VideoSender", "register codec by qos failed again!");
                        }
                    }
                } else if (fpsChanged) {
                    sender.updateFrameRate();
                }
            }
            // The display rotation is only queried while rendering; otherwise 0 is passed.
            final int renderRotation = rendering ? (360 - (ImageUtils.getDisplayRotation(sender.context) + sender.getDeviceOrientation()) % 360) % 360 : 0;
            final VideoNative videoNative = sender.videoNative;
            result = videoNative.onTextureFrameCaptured(videoNative.nativeHandle, width, height, textureId, matrix, rotation, captureTime, sending, rendering, renderRotation);
        }
        // result stays -1 for rate-dropped frames, so those textures and any failed native call
        // are returned here. A successful call does not return the texture here.
        if (result != 0) {
            sender.textureHelper.returnTextureFrame();
        }
    }

    /**
     * Called on the capturer's thread after each queued byte frame. It logs and resets the capture
     * counters once statsPeriod*20000 ms have passed since lastStatTime. Until startCapture sets
     * lastStatTime it is 0, so time since boot is measured and a report fires once 20 s of uptime
     * have passed.
     */
    static void logCaptureStats(final VideoSender sender) {
        synchronized (sender.statsLock) {
            final long elapsed = SystemClock.elapsedRealtime() - sender.lastStatTime;
            if (elapsed >= sender.statsPeriod * 20000) {
                int requestFps;
                synchronized (sender.captureLock) {
                    requestFps = sender.captureFps;
                }
                // Rounded average camera rate: 600 frames over 20000 ms gives (600000 + 10000) /
                // 20000, which is 30 after integer division.
                final int cameraFps = (int) ((sender.cameraInputCount * 1000L + elapsed / 2L) / elapsed);
                final RateController controller = sender.rateController;
                controller.updateTime(SystemClock.elapsedRealtime());
                final int controllerIn = (int) (controller.inputFps + 0.5F);
                final int controllerOut = sender.rateController.getOutputFps();
                Trace.info("VideoSender", "Camera input:" + sender.cameraInputCount + ", dropByBuffer:" + sender.dropByBufferCount + ", dropByFPS:" + sender.dropByFpsCount);
                Trace.info("VideoSender", "Camera Fps:" + cameraFps + ", Controller In:" + controllerIn + ", Controller Out:" + controllerOut);
                Trace.info("VideoSender", "Request Fps:" + requestFps + ", Target Fps:" + sender.getTargetFrameRate());
                // the logging interval grows every second report
                if (++sender.statsCounter % 2 == 0) {
                    // With statsPeriod starting at 1, reports come after 20, 20, 40, 40, 60
                    // seconds and so on.
                    sender.statsPeriod++;
                }
                // Counters and the window start are reset together under statsLock, so the next
                // rates cover only the new window.
                sender.cameraInputCount = 0L;
                sender.dropByFpsCount = 0L;
                sender.dropByBufferCount = 0L;
                sender.lastStatTime = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Private; instances come from create. Builds the capturer, camera-event and camera-switch
     * callbacks. Then, under lifecycleLock, it starts the urgent-display-priority send thread,
     * marks both frame buffers free and runs InitTask on that thread, blocking until it completes.
     */
    private VideoSender(Context context, EngineSession engineSession, SenderListener listener) {
        this.skipFrames = 2;
        this.frameRecord = new FrameRecord();
        this.captureOrientation = 0;
        this.frameCounter = new AtomicInteger(0);
        this.useCustomCapturer = true;
        this.capturerLock = new Object();
        this.cameraIdLock = new Object();
        this.capturing = new AtomicBoolean(false);
        this.sharedEglContext = null;
        this.eglLock = new Object();
        this.statsPeriod = 1;
        this.statsCounter = 0;
        this.lastStatTime = 0L;
        this.cameraInputCount = 0L;
        this.dropByBufferCount = 0L;
        this.channelLock = new Object();
        this.capturerObserver = new IVideoCapturer.VideoCapturerObserver() {
            // Accepts byte frames from any capturer thread. It validates data, size, rotation,
            // rate and format, returning a distinct negative code for each failure, and copies the
            // pixels into a free pool slot so the caller may reuse its array. It then posts a
            // ByteFrameCaptureTask. -10 means no slot was free or posting failed; in the second
            // case the slot is released.
            @Override
            public final int onByteBufferFrameCaptured(byte[] data, int length, int width, int height, int rotation, int frameRate, int format, long timestamp, boolean frontCamera) {
                if (data != null && length > 0 && data.length >= length) {
                    // The frame may have at most 2073600 pixels, and its length must equal the
                    // exact size ImageUtils computes for the format and dimensions.
                    if (width * height > 2073600 || ImageUtils.getFrameSize(format, width, height) != length) {
                        Trace.error("VideoSender", "Illegal width or height!");
                        return -2;
                    } else if (rotation % 90 != 0) {
                        Trace.error("VideoSender", "Illegal rotation value, must be times of 90!");
                        return -3;
                    } else if (frameRate <= 0) {
                        Trace.error("VideoSender", "Illegal frameRate, must greater than 0!");
                        return -4;
                    } else if (format != 13 && format != 1) {
                        Trace.error("VideoSender", "Unknown image format!");
                        return -5;
                    } else {
                        // A frame counts as camera input only after it passes validation, and
                        // before any later drop decision.
                        synchronized (VideoSender.this.statsLock) {
                            ++VideoSender.this.cameraInputCount;
                        }
                        // getEncodeSize reports this latest accepted input size and rate.
                        synchronized (VideoSender.this.captureLock) {
                            VideoSender.this.encodeWidth = width;
                            VideoSender.this.encodeHeight = height;
                            VideoSender.this.encodeFps = frameRate;
                        }
                        final int bufferIndex = VideoSender.this.acquireBufferIndex();
                        if (bufferIndex != -1) {
                            byte[] frameBuffer = VideoSender.this.frameBuffers[bufferIndex];
                            // Slots grow to the caller's whole array length, which can exceed
                            // length, and never shrink.
                            if (frameBuffer == null || frameBuffer.length < data.length) {
                                frameBuffer = new byte[data.length];
                                VideoSender.this.frameBuffers[bufferIndex] = frameBuffer;
                            }
                            System.arraycopy(data, 0, frameBuffer, 0, length);
                            // Stats are logged only for frames that were queued.
                            if (!VideoSender.this.postOnSendThread(new ByteFrameCaptureTask(VideoSender.this, bufferIndex, length, width, height, format, frameRate, rotation, frontCamera, timestamp))) {
                                VideoSender.this.releaseBufferIndex(bufferIndex);
                                return -10;
                            } else {
                                VideoSender.logCaptureStats(VideoSender.this);
                                return 0;
                            }
                        } else {
                            synchronized (VideoSender.this.statsLock) {
                                ++VideoSender.this.dropByBufferCount;
                                return -10;
                            }
                        }
                    }
                } else {
                    Trace.error("VideoSender", "Illegal data length!");
                    return -1;
                }
            }

            // Texture frames are neither validated nor pooled. A failed post returns the texture
            // at once, and the method always reports success.
            @Override
            public final int onTextureFrameCaptured(int width, int height, int textureId, float[] transformMatrix, int rotation, int frameRate, long timestamp, boolean frontCamera) {
                if (!VideoSender.this.postOnSendThread(new TextureFrameCaptureTask(VideoSender.this, width, height, textureId, transformMatrix, rotation, frameRate, timestamp, frontCamera))) {
                    VideoSender.this.textureHelper.returnTextureFrame();
                }
                return 0;
            }

            // Capturer start and stop notifications update capturing, which gates setCapturer and
            // startCapture, and are forwarded to the listener.
            @Override
            public final void onCapturerStarted(final boolean started) {
                VideoSender.this.capturing.set(started);
                Trace.info("VideoSender", "onCapturerStarted -> " + started);
                if (VideoSender.this.listener != null) {
                    VideoSender.this.listener.onCaptureStateChanged(started);
                }
            }

            @Override
            public final void onCapturerStopped() {
                VideoSender.this.capturing.set(false);
                Trace.info("VideoSender", "onCapturerStopped");
                if (VideoSender.this.listener != null) {
                    VideoSender.this.listener.onCaptureStopped();
                }
            }
        };
        // Camera lifecycle events go to the listener with the current channel id, a numeric code
        // for each kind of event, and a message.
        this.cameraEventListener = new CameraCapturerBase.CameraEvents() {
            @Override
            public final void onStarted() {
                if (VideoSender.this.listener != null) {
                    VideoSender.this.listener.onCameraEvent(VideoSender.this.getChannelId(), 5, "open success");
                }
            }

            @Override
            public final void onStopped() {
                Trace.info("VideoSender", "onCameraClosed");
                if (VideoSender.this.listener != null) {
                    VideoSender.this.listener.onCameraEvent(VideoSender.this.getChannelId(), 4, "");
                }
            }

            @Override
            public final void onCameraError(final String message) {
                Trace.info("VideoSender", "onCamera Error :" + message);
                if (VideoSender.this.listener != null) {
                    VideoSender.this.listener.onCameraEvent(VideoSender.this.getChannelId(), 2, message);
                }
            }

            @Override
            public final void onCameraFrozen(final String message) {
                Trace.info("VideoSender", "onCameraFreezed :" + message);
                if (VideoSender.this.listener != null) {
                    VideoSender.this.listener.onCameraEvent(VideoSender.this.getChannelId(), 3, message);
                }
            }

            // Stores the camera being opened; startCapture later uses it to decide front or back,
            // overriding its own argument.
            @Override
            public final void onCameraOpening(final String cameraId) {
                synchronized (VideoSender.this.cameraIdLock) {
                    VideoSender.this.cameraId = cameraId;
                }
                Trace.info("VideoSender", "onCameraOpening :" + cameraId);
                if (VideoSender.this.listener != null) {
                    VideoSender.this.listener.onCameraEvent(VideoSender.this.getChannelId(), 1, cameraId);
                }
            }
        };
        // Camera switch results are forwarded the same way, with the new facing passed as a
        // string.
        this.cameraSwitchListener = new CameraCapturerBase.CapturerListener() {
            @Override
            public final void onStateChanged(final boolean front) {
                Trace.info("VideoSender", "onCameraSwitchDone :front=" + front);
                if (VideoSender.this.listener != null) {
                    VideoSender.this.listener.onCameraEvent(VideoSender.this.getChannelId(), 10, Boolean.toString(front));
                }
            }

            @Override
            public final void onError(final String message) {
                Trace.info("VideoSender", "onCameraSwitchError :" + message);
                if (VideoSender.this.listener != null) {
                    VideoSender.this.listener.onCameraEvent(VideoSender.this.getChannelId(), 11, message);
                }
            }
        };
        synchronized (this.lifecycleLock) {
            this.context = context;
            this.session = engineSession;
            this.listener = listener;
            this.rateController = new RateController();
            this.framePacker = new FramePacker();
            // Frame tasks, encoded-frame tasks and the other send-thread helpers all run on this
            // thread's looper.
            final HandlerThread handlerThread = new HandlerThread("nrtc_video_tx", Process.THREAD_PRIORITY_URGENT_DISPLAY);
            handlerThread.start();
            this.handler = new Handler(handlerThread.getLooper());
            this.threadChecker = new ThreadChecker();
            // Both pool slots start free, since a true entry means free.
            Arrays.fill(this.bufferInUse, true);
            this.videoNative = new VideoNative();
            // InitTask runs on the new thread and finishes before the constructor returns.
            this.runOnSendThread(new InitTask(this));
        }
    }

    /**
     * Runs the task on the send thread and waits for it. It runs inline when already on that
     * thread; otherwise it is posted and awaited without interruption, after this method releases
     * lifecycleLock. If the handler is gone or the post fails, the task does not run and the call
     * returns at once.
     */
    private void runOnSendThread(final Runnable runnable) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        boolean posted = false;
        synchronized (this.lifecycleLock) {
            if (this.handler != null) {
                if (this.handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        runnable.run();
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                } else {
                    posted = this.handler.post(() -> {
                        runnable.run();
                        countDownLatch.countDown();
                    });
                }
            }
        }
        if (posted) {
            ThreadUtils.awaitUninterruptibly(countDownLatch);
        }
    }

    /**
     * Like runOnSendThread, but returns the callable's boolean. Inline calls rethrow exceptions
     * wrapped in RuntimeException. Posted calls swallow exceptions and return false, and false is
     * also returned when the handler is null or posting fails.
     */
    private boolean callOnSendThread(final Callable<Boolean> callable) {
        final class Result
        {
            public boolean value = false;
        }

        final Result boolResult = new Result();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        boolean posted = false;
        synchronized (this.lifecycleLock) {
            if (this.handler != null) {
                if (this.handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        return callable.call();
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
                posted = this.handler.post(() -> {
                    try {
                        boolResult.value = callable.call();
                    } catch (Exception ex) {
                    }
                    countDownLatch.countDown();
                });
            }
        }
        if (posted) {
            ThreadUtils.awaitUninterruptibly(countDownLatch);
        }
        return boolResult.value;
    }

    /**
     * Fire-and-forget form: returns true when the task ran inline or was queued, and false once
     * dispose has cleared the handler or the post is refused. Inline runs happen while
     * lifecycleLock is held.
     */
    private boolean postOnSendThread(final Runnable runnable) {
        synchronized (this.lifecycleLock) {
            boolean post = false;
            if (this.handler != null) {
                if (this.handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        runnable.run();
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                    post = true;
                } else {
                    post = this.handler.post(runnable);
                }
            }
            return post;
        }
    }

    /**
     * Blocks until AttachChannelTask has run on the send thread and returns its result, or false
     * if it could not be run.
     */
    @Override
    public final boolean attachChannel(final long channelId) {
        return this.callOnSendThread(new AttachChannelTask(this, channelId));
    }

    /**
     * Marks the codec dirty only when CodecHelper would now select a different codec type for the
     * current frame size and connection state. The change takes effect on the next sending frame.
     */
    @Override
    public final void resetCodec() {
        synchronized (this.configLock) {
            final int selectedCodec = CodecHelper.selectCodec(this.context, this.frameWidth, this.frameHeight, EngineState.connected);
            if (this.codecType != selectedCodec) {
                this.codecDirty = true;
                Trace.info("VideoSender", "reset video codec");
            }
        }
    }

    /**
     * Only when rendering is enabled, queues VideoNative.resetCodec on the send thread and returns
     * whether it was queued; otherwise returns false.
     */
    @Override
    public final boolean startRecording() {
        if (this.isRendering()) {
            return this.postOnSendThread(new Runnable() {
                @Override
                public final void run() {
                    VideoSender.this.videoNative.resetCodec();
                }
            });
        }
        return false;
    }

    /**
     * Queued on the send thread like the other native encoder calls.
     */
    @Override
    public final void requestKeyFrame() {
        this.postOnSendThread(new Runnable() {
            @Override
            public final void run() {
                final VideoNative videoNative = VideoSender.this.videoNative;
                videoNative.requestKeyFrame(videoNative.nativeHandle);
            }
        });
    }

    @Override
    public final void setProtocolVersion(final int protocolVersion) {
        synchronized (this.configLock) {
            Trace.info("VideoSender", "set protocol ver -> " + protocolVersion);
            this.protocolVersion = protocolVersion;
        }
    }

    /**
     * Only a real change of format or profile marks the codec dirty and clears useSmallConfig; the
     * log line is written either way.
     */
    @Override
    public final void setCodec(final int codecFormat, final boolean highProfile) {
        synchronized (this.configLock) {
            if (this.codecFormat != codecFormat || this.highProfile != highProfile) {
                this.codecFormat = codecFormat;
                this.highProfile = highProfile;
                this.useSmallConfig = false;
                this.codecDirty = true;
            }
            Trace.info("VideoSender", "set codec -> format:" + codecFormat + ", highProfile:" + highProfile + ", skipFrame:false");
        }
    }

    /**
     * The sending and rendering switches are read for each frame on the send thread, each under
     * its own lock.
     */
    @Override
    public final void enableRendering(final boolean rendering) {
        synchronized (this.renderingLock) {
            Trace.info("VideoSender", " enable rending -> " + rendering);
            this.rendering = rendering;
        }
    }

    @Override
    public final boolean isSending() {
        synchronized (this.sendingLock) {
            return this.sending;
        }
    }

    final boolean isRendering() {
        synchronized (this.renderingLock) {
            return this.rendering;
        }
    }

    @Override
    public final void enableSending(final boolean sending) {
        synchronized (this.sendingLock) {
            Trace.info("VideoSender", " enable sending -> " + sending);
            this.sending = sending;
        }
    }

    /**
     * An unchanged ratio leaves cropDirty alone, so the crop is not recomputed.
     */
    @Override
    public final void setFixedCropRatio(final int fixedCropRatio) {
        synchronized (this.configLock) {
            if (this.fixedCropRatio != fixedCropRatio) {
                this.fixedCropRatio = fixedCropRatio;
                this.cropDirty = true;
                Trace.info("VideoSender", "set fixed crop ratio : " + this.fixedCropRatio);
            }
        }
    }

    @Override
    public final void setCanRotate(final boolean canRotateFlag) {
        this.canRotateFlag = canRotateFlag;
    }

    @Override
    public final void setCanMirror(final boolean canMirrorFlag) {
        this.canMirrorFlag = canMirrorFlag;
    }

    @Override
    public final boolean canRotate() {
        return this.canRotateFlag;
    }

    @Override
    public final boolean canMirror() {
        return this.canMirrorFlag;
    }

    /**
     * Pushes min(capture rate, controller target) to the native encoder; must run on the send
     * thread.
     */
    final void updateFrameRate() {
        this.threadChecker.checkIsOnValidThread();
        final int targetFrameRate = this.getTargetFrameRate();
        synchronized (this.configLock) {
            final VideoNative videoNative = this.videoNative;
            videoNative.setFrameRate(videoNative.nativeHandle, targetFrameRate);
        }
    }

    /**
     * Called only from the frame paths while configLock is already held; the nested lock is
     * reentrant.
     */
    private void updateBitrate(final int bitrate) {
        this.threadChecker.checkIsOnValidThread();
        synchronized (this.configLock) {
            final VideoNative videoNative = this.videoNative;
            videoNative.setBitrate(videoNative.nativeHandle, bitrate);
        }
    }

    /**
     * True when CodecHelper classifies the current codec type as hardware. In that case the
     * registration fallbacks disable hardware codecs and retry.
     */
    @Override
    public final boolean isSoftwareFallback() {
        synchronized (this.configLock) {
            return CodecHelper.isHardwareCodec(this.codecType);
        }
    }

    /**
     * Codec type 5 is the type whose failure triggers the connected-state fallback during
     * registration.
     */
    final boolean isH264Fallback() {
        synchronized (this.configLock) {
            return this.codecType == 5;
        }
    }

    /**
     * Example: a capture rate of 30 with a controller target of 15 gives 15.
     */
    private int getTargetFrameRate() {
        final int fps = this.rateController.targetFps.get();
        synchronized (this.inputLock) {
            return Math.min(this.captureFrameRate, fps);
        }
    }

    /**
     * Full or QoS registration for the byte-frame path, without the shared EGL context. On failure
     * with a hardware codec, hardware codecs are disabled globally and registration is retried. If
     * it still fails and the codec type is 5, EngineState.connected is cleared, changing what
     * selectCodec sees, and one final attempt is made. Failures after that are only logged.
     */
    private void registerCodecSafe(final boolean fromQos) {
        Trace.info("VideoSender", "register codec safe");
        int registerResult = this.registerCodec(fromQos, false);
        if (registerResult != 0) {
            if (this.isSoftwareFallback()) {
                Trace.error("VideoSender", "register codec failed, fallback to sw!");
                CodecHelper.setHardwareCodecAllowed(false);
                registerResult = this.registerCodec(fromQos, false);
                if (registerResult != 0) {
                    Trace.error("VideoSender", "register codec failed again!");
                }
            }
            if (registerResult != 0 && this.isH264Fallback()) {
                EngineState.connected = false;
                if (this.registerCodec(fromQos, false) != 0) {
                    Trace.error("VideoSender", "register codec failed again!");
                }
            }
        }
    }

    /**
     * Registers the send codec with native code on the send thread and returns its status. A QoS
     * call keeps the profile and bitrate and only scales the frame size. A full call resets the
     * scale, writes rate and size into the shared ProfileController profile and takes the bitrate
     * from it. Either way the codec type is reselected, the pending flags are cleared, and the
     * listener hears the chosen type outside configLock.
     */
    private int registerCodec(final boolean fromQos, final boolean useSharedContext) {
        this.threadChecker.checkIsOnValidThread();
        Trace.info("VideoSender", "register codec, from qos: " + fromQos);
        final int targetFrameRate = this.getTargetFrameRate();
        // Texture-path registrations pass the shared EGL context if one was set; byte-path
        // registrations pass null.
        if (useSharedContext) {
            this.videoNative.setEglContext((this.sharedEglContext == null) ? null : this.sharedEglContext.getEglBaseContext());
        } else {
            this.videoNative.setEglContext(null);
        }
        int result;
        synchronized (this.configLock) {
            int frameWidth = this.frameWidth;
            int frameHeight = this.frameHeight;
            // Example: 640x360 at scale 0.75 gives 480x268, because 270 is floored to a multiple
            // of 4.
            if (fromQos) {
                frameWidth = roundToMultipleOf4(frameWidth * this.scaleRatio);
                frameHeight = roundToMultipleOf4(frameHeight * this.scaleRatio);
            } else {
                this.scaleRatio = 1.0f;
                final ProfileController profileController = ProfileController.getInstance();
                Trace.info("Controller", "update video profile:" + frameWidth + "x" + frameHeight + "@" + targetFrameRate);
                Trace.info("Controller", "update video frame rate:" + targetFrameRate);
                final VideoProfileState fpsProfile = profileController.profile;
                // The rate is checked before it is stored and the area before the size is stored;
                // either check throws on a non-positive value.
                Checks.checkArgument(targetFrameRate > 0);
                fpsProfile.fps = targetFrameRate;
                Trace.info("Controller", "update video resolution:" + frameWidth + "x" + frameHeight);
                // The profile's previous size is read before it is overwritten, so applyConfig
                // runs only when the resolution actually changes.
                final Point point = profileController.profile.toPoint();
                final VideoProfileState sizeProfile = profileController.profile;
                Checks.checkArgument(frameWidth * frameHeight > 0);
                sizeProfile.width = frameWidth;
                sizeProfile.height = frameHeight;
                if (point.x != frameWidth || point.y != frameHeight) {
                    profileController.applyConfig(false, false, true);
                }
                this.bitrate = ProfileController.getInstance().profile.bitrate;
            }
            // The codec type is reselected on every registration, from the size being registered
            // and EngineState.connected.
            this.codecType = CodecHelper.selectCodec(this.context, frameWidth, frameHeight, EngineState.connected);
            int networkClass;
            // Maps the network type to the class value passed to the encoder: Wi-Fi and 2G give 0,
            // 3G and 4G give 1, and anything else gives 2.
            switch (SystemInfo.getNetworkType()) {
                case NetworkUtil.NETWORK_WIFI:
                case NetworkUtil.NETWORK_2G: {
                    networkClass = 0;
                    break;
                }
                case NetworkUtil.NETWORK_3G:
                case NetworkUtil.NETWORK_4G: {
                    networkClass = 1;
                    break;
                }
                default: {
                    networkClass = 2;
                    break;
                }
            }
            String configString = "";
            // An extra config string is built only for codec type 1 with a positive protocol
            // version; every other case sends an empty string. Its high-profile bit needs both
            // useSmallConfig and an encoder level of at least 4.
            if (this.protocolVersion > 0 && this.codecType == 1) {
                final CodecConfig codecConfig = new CodecConfig();
                codecConfig.mode = 1;
                codecConfig.frameRate = targetFrameRate;
                codecConfig.temporalLayers = 1;
                codecConfig.highProfile = (this.useSmallConfig && CodecHelper.getEncoderLevel(frameWidth, frameHeight) >= 4);
                configString = codecConfig.build();
            }
            final StringBuilder sb = new StringBuilder("register codec:");
            String codecName = null;
            switch (this.codecType) {
                default: {
                    codecName = "unknown";
                    break;
                }
                case 1: {
                    codecName = "openh264";
                    break;
                }
                case 2: {
                    codecName = "ffmpeg";
                    break;
                }
                case 4: {
                    codecName = "hw_h264";
                    break;
                }
                case 5: {
                    codecName = "x264";
                    break;
                }
                case 3: {
                    codecName = "i420";
                    break;
                }
            }
            Trace.info("VideoSender", sb.append(codecName).append("@").append(frameWidth).append("x").append(frameHeight).append("@").append(targetFrameRate).append("@").append(this.bitrate / 1000).append("kbps@").append(networkClass).toString());
            final VideoNative videoNative = this.videoNative;
            result = videoNative.registerSendCodec(videoNative.nativeHandle, this.codecType, frameWidth, frameHeight, targetFrameRate, this.bitrate, 10485760, networkClass, this.highProfile, configString);
            // The registration has just applied the current rate, bitrate and scale, so the
            // pending change flags are cleared.
            this.frameRateChanged = this.bitrateChanged = this.scaleChanged = false;
        }
        if (this.listener != null) {
            this.listener.onCodecChanged(this.codecType);
        }
        return result;
    }

    /**
     * Returns the first free slot, preferring 0, and marks it busy; returns -1 when both slots are
     * taken.
     */
    private int acquireBufferIndex() {
        synchronized (this.bufferLock) {
            for (int i = 0; i < 2; ++i) {
                if (this.bufferInUse[i]) {
                    this.bufferInUse[i] = false;
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Out-of-range indexes, including -1, are ignored, so releasing after a failed acquisition
     * changes nothing.
     */
    final void releaseBufferIndex(final int index) {
        synchronized (this.bufferLock) {
            if (index >= 0 && index < 2) {
                this.bufferInUse[index] = true;
            }
        }
    }

    /**
     * Factory for the private constructor; the returned sender already has its send thread
     * running.
     */
    public static VideoSender create(final Context context, final EngineSession engineSession, final SenderListener senderListener) {
        return new VideoSender(context, engineSession, senderListener);
    }

    /**
     * Tears down in order. DisposeTask runs synchronously on the send thread, then a quit is
     * queued behind any pending tasks. The handler is cleared, so later posts fail and
     * runOnSendThread and callOnSendThread return without running. Renderers are then released
     * under rendererLock and capture is stopped. A failure to post the quit is ignored.
     */
    @Override
    public final void dispose() {
        Trace.info("VideoSender", "dispose");
        this.runOnSendThread(new DisposeTask(this));
        synchronized (this.lifecycleLock) {
            final Handler handler = this.handler;
            if (handler != null) {
                try {
                    final Looper looper = handler.getLooper();
                    handler.post(looper::quit);
                } catch (Exception ex) {
                }
            }
            this.handler = null;
        }
        synchronized (this.rendererLock) {
            if (this.nativeRenderer != null) {
                this.nativeRenderer.dispose();
                this.nativeRenderer = null;
            }
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
        }
        this.stopCapture();
        Trace.info("VideoSender", "statistics -> (send:" + this.sentFrames + ")");
    }

    @Override
    public final void setDeviceOrientation(final int deviceOrientation) {
        synchronized (this.orientationLock) {
            this.deviceOrientation = deviceOrientation;
            Trace.info("VideoSender", "device orientation->" + this.deviceOrientation);
        }
    }

    @Override
    public final void setCaptureOrientation(final int captureOrientation) {
        synchronized (this.configLock) {
            this.captureOrientation = captureOrientation;
            Trace.info("VideoSender", "set capture orientation->" + this.captureOrientation);
        }
    }

    final int getDeviceOrientation() {
        synchronized (this.orientationLock) {
            return this.deviceOrientation;
        }
    }

    final int getCaptureOrientation() {
        synchronized (this.configLock) {
            return this.captureOrientation;
        }
    }

    /**
     * Attaches the current renderer to the new channel only if it is not attached yet.
     */
    @Override
    public final void setChannelIdValue(final long channelId) {
        Trace.info("VideoSender", "setChannelId->" + channelId);
        synchronized (this.channelLock) {
            this.channelId = channelId;
        }
        synchronized (this.rendererLock) {
            if (this.renderer != null && !this.renderer.isAttachedToSession()) {
                this.renderer.attachToSession(channelId);
            }
        }
    }

    final long getChannelId() {
        synchronized (this.channelLock) {
            return this.channelId;
        }
    }

    @Override
    public final VideoProfile getEncodeSize() {
        synchronized (this.captureLock) {
            return new VideoProfile(this.encodeWidth, this.encodeHeight, this.encodeFps);
        }
    }

    @Override
    public final VideoProfile getCaptureSize() {
        synchronized (this.captureLock) {
            return new VideoProfile(this.captureWidth, this.captureHeight, this.captureFps);
        }
    }

    /**
     * Reports the scaled encoder size from the last frame, floored to multiples of 4, so 1280x720
     * at scale 0.5 gives 640x360. Before any frame has set the size, it falls back to the
     * requested capture size. The rate is the controller's output rate.
     */
    @Override
    public final VideoProfile getOutputSize() {
        int width = 0;
        int height = 0;
        synchronized (this.configLock) {
            if (this.frameWidth * this.frameHeight > 0) {
                width = roundToMultipleOf4(this.frameWidth * this.scaleRatio);
                height = roundToMultipleOf4(this.frameHeight * this.scaleRatio);
            }
        }
        if (width * height == 0) {
            synchronized (this.captureLock) {
                width = this.captureWidth;
                height = this.captureHeight;
            }
        }
        return new VideoProfile(width, height, this.rateController.getOutputFps());
    }

    /**
     * Returns -1 for a null capturer or while capturing. Otherwise it registers the observer and
     * creates the SurfaceTextureHelper once, using the shared EGL context if set, then runs
     * TextureHelperTask on the send thread. It also records whether the capturer is custom,
     * meaning anything other than a CameraCapturerBase.
     */
    @Override
    public final int setCapturer(final IVideoCapturer capturer) {
        synchronized (this.capturerLock) {
            if (this.capturing.get() || capturer == null) {
                Trace.error("VideoSender", "video capturer is capturing, please stop preview before set a new one!");
                return -1;
            }
            this.capturer = capturer;
            this.capturer.registerObserver(this.capturerObserver);
            if (this.textureHelper == null) {
                this.textureHelper = SurfaceTextureHelper.create("VideoCapturer", (this.sharedEglContext == null) ? null : this.sharedEglContext.getEglBaseContext());
                this.runOnSendThread(new TextureHelperTask(this));
            }
            this.useCustomCapturer = !CameraCapturerBase.class.isInstance(capturer);
            if (this.useCustomCapturer) {
                Monitor.record(Monitor.CUSTOM_CAPTURER);
            }
            return 0;
        }
    }

    @Override
    public final boolean isCapturerCustom() {
        synchronized (this.capturerLock) {
            return this.useCustomCapturer;
        }
    }

    /**
     * Every capturer gets the observer and onStart, but custom capturers stop there. Capture size,
     * rate target and stats start time are therefore recorded only for camera capturers. A camera
     * capturer that is already capturing is left alone. A failed camera start calls onStop and
     * reports false to the listener.
     */
    @Override
    public final void startCapture(boolean front, final int captureWidth, final int captureHeight, final int captureFps) {
        if (this.capturer == null) {
            Trace.error("VideoSender", "start failed, capturer has not set yet!");
            return;
        }
        this.capturer.registerObserver(this.capturerObserver);
        this.capturer.onStart();
        if (this.isCapturerCustom()) {
            return;
        }
        CameraCapturerBase cameraCapturer = null;
        synchronized (this.capturerLock) {
            if (this.capturer instanceof CameraCapturerBase) {
                cameraCapturer = (CameraCapturerBase) this.capturer;
            }
            if (cameraCapturer != null && this.capturing.get()) {
                Trace.error("VideoSender", "startSend : Capturer is running!");
                return;
            }
        }
        // A camera id from the last onCameraOpening overrides the requested facing, so a restart
        // keeps the camera that was last opened.
        if (this.cameraId != null && cameraCapturer != null) {
            front = CameraCapturerBase.isFrontCamera(this.cameraId);
        }
        Trace.info("VideoSender", "start : " + (front ? "front" : "back") + captureWidth + "x" + captureHeight + "@" + captureFps);
        synchronized (this.captureLock) {
            this.captureWidth = captureWidth;
            this.captureHeight = captureHeight;
            this.captureFps = captureFps;
        }
        synchronized (this.capturerLock) {
            boolean started = true;
            if (cameraCapturer != null) {
                try {
                    cameraCapturer.initialize(this.context, front, this.textureHelper, this.cameraEventListener, this.cameraSwitchListener);
                    cameraCapturer.startCapture(captureWidth, captureHeight, captureFps);
                } catch (Exception ex) {
                    cameraCapturer.onStop();
                    Trace.error("VideoSender", ex.getMessage());
                    started = false;
                }
            }
            if (!started) {
                if (this.listener != null) {
                    this.listener.onCaptureStateChanged(false);
                }
                return;
            }
        }
        // Only a successful camera start sets the rate controller's target and opens a new stats
        // window.
        this.rateController.setTargetFps(captureFps);
        synchronized (this.statsLock) {
            this.lastStatTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Stops a camera capturer, logging but not propagating its errors. It then calls onStop on any
     * capturer and unregisters the observer by passing null. capturing is cleared even when no
     * capturer is set.
     */
    @Override
    public final void stopCapture() {
        Trace.info("VideoSender", "stop");
        synchronized (this.capturerLock) {
            if (this.capturer == null) {
                Trace.error("VideoSender", "stopSend : capturer is null, may not set or has stopped");
            } else {
                if (this.capturer instanceof CameraCapturerBase) {
                    try {
                        ((CameraCapturerBase) this.capturer).stopCapture();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Trace.error("VideoSender", "stop video capture error: " + ex.getMessage());
                    }
                }
                this.capturer.onStop();
                this.capturer.registerObserver(null);
            }
            this.capturing.compareAndSet(true, false);
        }
    }

    /**
     * The three FrameListener callbacks forward to the listener, tagged with the current channel
     * id.
     */
    @Override
    public final void onFrameRate(final int count) {
        if (this.listener != null) {
            this.listener.onCaptureEncodeFrame(this.getChannelId(), count);
        }
    }

    @Override
    public final void onFlush() {
        if (this.listener != null) {
            this.listener.onCaptureFrameStart(this.getChannelId());
        }
    }

    @Override
    public final void onVideoSizeChanged(final int width, final int height, final int fps) {
        if (this.listener != null) {
            this.listener.onVideoProfileChanged(this.getChannelId(), width, height, fps);
        }
    }

    /**
     * Encoded output is queued as a FrameEncodeTask on the send thread. The return is always 0,
     * even after dispose has cleared the handler and the task cannot be queued.
     */
    @Override
    public final int onEncoded(final ByteBuffer byteBuffer, final int dataLength, final int width, final int height, final byte frameType, final byte streamId, final long timestamp, final int flags) {
        this.postOnSendThread(new FrameEncodeTask(this, dataLength, byteBuffer, width, height, frameType, streamId, timestamp, flags));
        return 0;
    }

    /**
     * A renderer already attached while this sender has none, or attached to another channel,
     * throws RuntimeException; one attached to this channel only gets mirror and scaling
     * refreshed. Otherwise it is attached when the channel id is non-zero, and the previous
     * renderer is released. A new surface renderer is initialised with the shared EGL context and
     * this as event receiver; an external one must initialise first. Early successful returns skip
     * RendererTask, and a null renderer only queues it.
     */
    @Override
    public final boolean setupRenderer(final IVideoRender renderer, final boolean renderMirror, final int renderScalingType) {
        Trace.info("VideoSender", "setup renderer");
        synchronized (this.rendererLock) {
            if (renderer != null) {
                this.renderMirror = renderMirror;
                this.renderScalingType = renderScalingType;
                if (renderer.isAttachedToSession()) {
                    if (this.renderer == null) {
                        Trace.info("VideoSender", "setup renderer error: the renderer already attached a user");
                        throw new RuntimeException("the renderer already attached a user");
                    }
                    if (renderer.getAttachedSession() != this.getChannelId()) {
                        Trace.info("VideoSender", "setup renderer error: a renderer already exists");
                        throw new RuntimeException("A renderer already exists");
                    }
                    if (!renderer.isExternalRender()) {
                        final SurfaceRender surfaceRender = (SurfaceRender) renderer;
                        surfaceRender.setMirror(renderMirror);
                        surfaceRender.setScalingType(ImageUtils.toScalingType(renderScalingType));
                        surfaceRender.refreshLayout();
                        Trace.info("VideoSender", "setup renderer done");
                        return true;
                    }
                    Trace.info("VideoSender", "setup renderer done");
                    return true;
                } else {
                    if (this.getChannelId() != 0L && !renderer.attachToSession(this.getChannelId())) {
                        Trace.error("VideoSender", this.getChannelId(), "try attachToSession id error");
                        return false;
                    }
                    if (renderer != this.renderer) {
                        // The order differs by kind: a surface renderer releases the old renderer
                        // before init, while an external one is initialised first so a failure
                        // keeps the old renderer.
                        if (!renderer.isExternalRender()) {
                            if (this.renderer != null) {
                                this.renderer.release();
                                this.renderer = null;
                            }
                            final SurfaceRender surfaceRender = (SurfaceRender) renderer;
                            surfaceRender.init((this.sharedEglContext == null) ? null : this.sharedEglContext.getEglBaseContext(), this);
                            surfaceRender.setMirror(renderMirror);
                            surfaceRender.setScalingType(ImageUtils.toScalingType(renderScalingType));
                            surfaceRender.refreshLayout();
                        } else {
                            if (!renderer.initialize()) {
                                Trace.error("VideoSender", this.getChannelId(), "renderer init error");
                                return false;
                            }
                            if (this.renderer != null) {
                                this.renderer.release();
                                this.renderer = null;
                            }
                        }
                        this.renderer = renderer;
                    } else {
                        if (renderer.isExternalRender()) {
                            Trace.info("VideoSender", "setup renderer done");
                            return true;
                        }
                        ((SurfaceRender) this.renderer).setMirror(renderMirror);
                        ((SurfaceRender) this.renderer).setScalingType(ImageUtils.toScalingType(renderScalingType));
                        ((SurfaceRender) this.renderer).refreshLayout();
                    }
                }
            }
        }
        this.postOnSendThread(new RendererTask(this, renderer));
        return true;
    }

    @Override
    public final void onRemoteEvent(final long channelId, final boolean result, final String message) {
        if (this.listener != null) {
            this.listener.onCameraStatus(this.getChannelId(), result, message);
        }
    }

    /**
     * Asks a camera capturer to change format and stores the new capture size and rate, and the
     * rate controller target follows the new rate. Only a real rate change queues updateFrameRate
     * on the send thread. The stats interval restarts at statsPeriod 1.
     */
    @Override
    public final void setVideoProfile(final int width, final int height, final int fps) {
        Trace.notice("VideoSender", "setVideoProfile " + width + "x" + height + "@" + fps);
        final boolean fpsChanged;
        synchronized (this.captureLock) {
            if (!this.isCapturerCustom()) {
                synchronized (this.capturerLock) {
                    if (this.capturer == null) {
                        Trace.error("VideoSender", "changeCaptureFormat : Capturer is null!");
                    } else if (this.capturer instanceof CameraCapturerBase) {
                        ((CameraCapturerBase) this.capturer).updateCaptureFormat(width, height, fps);
                    }
                }
            }
            fpsChanged = fps != this.captureFps;
            this.captureWidth = width;
            this.captureHeight = height;
            this.captureFps = fps;
        }
        this.rateController.setTargetFps(fps);
        if (fpsChanged) {
            this.postOnSendThread(new Runnable() {
                @Override
                public final void run() {
                    VideoSender.this.updateFrameRate();
                }
            });
        }
        synchronized (this.statsLock) {
            this.statsPeriod = 1;
        }
    }

    /**
     * Mode 0 sets the one-shot camera freeze skip and mode 1 sets QoS encode suppression. Any
     * other mode with state 1 becomes the fixed encode interval, so mode 2 encodes every second
     * frame, and state 0 turns the interval off. Other states are ignored for those modes.
     */
    @Override
    public final void setEncoderQos(final int state, final int mode) {
        if (mode == 0) {
            this.cameraFreezeFlag.set(state == 1);
        } else if (mode == 1) {
            this.qosFlag.set(state == 1);
        } else if (state == 1) {
            this.fixedFrameInterval = mode;
        } else if (state == 0) {
            this.fixedFrameInterval = -1;
        }
    }

    /**
     * Records a QoS encoder update for the send thread to apply on its next frame. A scale outside
     * (0, 1] becomes 1, and an fps above 30 becomes 30. A non-positive or unchanged bitrate or
     * rate is ignored. Example: (500000, 60, 1.5) stores bitrate 500000, targets 30 fps if that
     * differs from the current target, and sets scale 1, flagging a change only if the scale was
     * not already 1.
     */
    @Override
    public final void updateEncoderProfile(final int bitrate, final int fps, final float scale) {
        Trace.notice("VideoSender", "update video encoder profile:" + bitrate + " bps, fps:" + fps + ", scale:" + scale);
        float scaleRatio = scale;
        if (scale > 1.0f || scale <= 0.0f) {
            scaleRatio = 1.0f;
        }
        int frameRate = fps;
        if (fps > 30) {
            frameRate = 30;
        }
        synchronized (this.configLock) {
            if (bitrate > 0 && bitrate != this.bitrate) {
                this.bitrate = bitrate;
                this.bitrateChanged = true;
            }
            if (frameRate > 0 && frameRate != this.getTargetFrameRate()) {
                this.rateController.setTargetFps(frameRate);
                this.frameRateChanged = true;
            }
            if (scaleRatio != this.scaleRatio) {
                this.scaleRatio = scaleRatio;
                this.scaleChanged = true;
            }
        }
    }

    @Override
    public final boolean isCapturing() {
        return this.capturing.get();
    }

    @Override
    public final void setFrameFilter(final boolean enable) {
        Trace.info("VideoSender", "set frame filter " + enable);
        this.frameFilterEnabled.set(enable);
    }

    /**
     * Only formats 1 and 13 are accepted; anything else returns -1 and leaves the format
     * unchanged.
     */
    @Override
    public final int setFrameFilterFormat(final int format) {
        Trace.info("VideoSender", "set frame filter format " + format);
        if (format == 1 || format == 13) {
            this.frameFilterFormat.set(format);
            return 0;
        }
        return -1;
    }

    @Override
    public final int getFrameFilterFormat() {
        return this.frameFilterFormat.get();
    }

    /**
     * Replaces the shared EGL base, releasing the previous one. Texture helpers, surface renderers
     * and texture-path codec registrations created afterwards use it. Always returns true.
     */
    @Override
    public final boolean setSharedEglContext(final EglBase.Context sharedEglContext) {
        Trace.info("VideoSender", "set shared egl context " + sharedEglContext);
        synchronized (this.eglLock) {
            if (this.sharedEglContext != null) {
                this.sharedEglContext.release();
            }
            this.sharedEglContext = EglBaseFactory.create(sharedEglContext, EglBase.CONFIG_DEFAULT);
            return true;
        }
    }

    @Override
    public final boolean isFrameFilterEnabled() {
        return this.frameFilterEnabled.get();
    }

    /**
     * Floors to a multiple of 4; for example, 270.0 gives 268 and 322.5 gives 320.
     */
    private static int roundToMultipleOf4(final double n) {
        return (int) Math.floor(n / 4.0) * 4;
    }
}
