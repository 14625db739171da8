package com.netease.nrtc.video.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.base.thread.ThreadChecker;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.utility.SystemInfo;
import com.netease.nrtc.utility.image.ImageUtils;
import com.netease.nrtc.video.FrameListener;
import com.netease.nrtc.video.FrameQueue;
import com.netease.nrtc.video.FrameRecord;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.codec.CodecTypes;
import com.netease.nrtc.video.codec.VideoHardwareDecoderHelper;
import com.netease.nrtc.video.core.ReceiverCallback;
import com.netease.nrtc.video.core.ReceiverStats;
import com.netease.nrtc.video.common.CodecHelper;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBaseFactory;
import com.netease.nrtc.video.packet.frame.FrameUnpacker;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.SurfaceRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RendererEvents;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives packed video frames for one session and queues them. A dedicated worker thread decodes
 * and renders them. The worker starts on the first accepted frame and stops through the watchdog,
 * setReceiving(false) or dispose.
 */
public final class VideoReceiver extends ReceiverBase implements FrameListener.FrameListenerCallback, RendererEvents {

    private String tag;
    private long sessionId;
    Context context;
    VideoNative nativeVideo;
    private int protocolVersion;
    ReceiverCallback callback;
    private boolean firstFrameReady;
    private boolean firstFrameReceived;
    private boolean firstIFrameReceived;

    private int codecKind;
    private int codecType;
    private boolean codecNeedsUpdate;
    private final Object codecLock = new Object();
    /**
     * elapsedRealtime of the last accepted packet; the watchdog measures idleness against it.
     */
    private AtomicLong lastActivityTime;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private FrameWorker frameWorker;
    /**
     * Shared by all receivers so each worker thread gets a distinct name suffix.
     */
    private static AtomicInteger threadCounter = new AtomicInteger(0);

    private ObjectPool<FrameRecord> framePool;
    private FrameQueue frameQueue;

    NativeVideoRenderer nativeRenderer;
    IVideoRender renderer;
    final Object rendererLock;
    private boolean mirror;
    private int scalingType;
    private EglBase.Context eglContext;
    EglBase eglBase;
    private boolean receiving;
    private final Object receivingLock;
    private boolean rendering;
    private final Object renderingLock;
    private final Object sessionLock;
    private int deviceOrientation;
    private final Object orientationLock;
    private final Object workerLock;
    private boolean autoRotate;
    private final Object autoRotateLock;
    private final Object protocolLock;
    private final Object eglLock;

    private long receivedFrames;
    private long renderedFrames;
    private int videoWidth;
    private int videoHeight;
    private int frameRate;
    private final Object statsLock;
    ThreadChecker threadChecker;

    private FrameUnpacker frameUnpacker;
    long playbackTime;
    final Object positionLock;

    /**
     * 视频接收器
     */
    public VideoReceiver(Context context, EglBase.Context eglContext, ObjectPool<FrameRecord> framePool, ReceiverCallback callback, long sessionId, int protocolVersion){
        this.tag = "VideoReceiver";
        this.nativeVideo = new VideoNative();
        this.receiving = false;
        this.receivingLock = new Object();
        this.rendering = false;
        this.renderingLock = new Object();
        this.sessionLock = new Object();
        this.deviceOrientation = 0;
        this.orientationLock = new Object();
        this.workerLock = new Object();

        this.autoRotate = true;
        this.autoRotateLock = new Object();
        this.protocolLock = new Object();
        this.eglLock = new Object();
        this.firstFrameReady = false;
        this.firstFrameReceived = false;
        this.firstIFrameReceived = false;
        this.codecKind = 2;
        this.codecType = 5;
        // Starts true so a codec is registered on the first key frame the worker sees.
        this.codecNeedsUpdate = true;
        this.lastActivityTime = new AtomicLong(0);
        this.nativeRenderer = null;
        this.renderer = null;
        this.rendererLock = new Object();
        this.positionLock = new Object();
        this.statsLock = new Object();
        this.playbackTime = 0;
        this.watchdog = new Runnable() {
            @Override
            public final void run() {
                // Stops the worker after more than 30 s with no accepted packet. Otherwise it
                // reschedules itself every 30 s while a worker exists.
                if (SystemClock.elapsedRealtime() - lastActivityTime.get() > 30000) {
                    Trace.info(tag, getSessionId(), "worker died!");
                    stopWorker();
                } else {
                    synchronized (workerLock) {
                        if (workerHandler != null) {
                            workerHandler.postDelayed(this, 30000L);
                        }
                    }
                }
            }
        };
        synchronized (this.workerLock) {
            this.context = context;
            this.callback = callback;
            this.sessionId = sessionId;
            this.protocolVersion = protocolVersion;
            this.framePool = framePool;
            this.frameQueue = new FrameQueue();
            this.threadChecker = new ThreadChecker();
            this.frameUnpacker = new FrameUnpacker();
            this.eglContext = eglContext;
            Trace.info(this.tag, this.sessionId, "create receiver");
        }
    }

    private boolean isWorkerRunning() {
        synchronized (this.workerLock) {
            return workerHandler != null;
        }
    }

    /**
     * Runs the callable on the worker thread and blocks until it finishes. Returns false when
     * there is no worker, the post fails, or the callable throws, because exceptions are
     * swallowed. Calling this from the worker thread would wait on its own queue forever.
     */
    private boolean postAndWait(Callable<Boolean> callable) {
        final class CallResult{
            public boolean value;
        }

        final CallResult callResult = new CallResult();
        final CountDownLatch latch = new CountDownLatch(1);
        boolean ret = false;
        synchronized (workerLock) {
            // The check and the post share workerLock, so the handler cannot be cleared in
            // between.
            if (workerHandler == null) {
                return false;
            }
            ret = workerHandler.post(() -> {
                try {
                    callResult.value = callable.call();
                } catch (Exception e) {
                }
                latch.countDown();
            });
        }
        if (ret) {
            ThreadUtils.awaitUninterruptibly(latch);
        }
        return callResult.value;
    }

    final long getSessionId() {
        synchronized (this.sessionLock) {
            return this.sessionId;
        }
    }

    @Override
    public final void setReceiving(boolean receiving) {
        Trace.info(this.tag, this.getSessionId(), "enableReceiving ->" + receiving);
        synchronized (this.receivingLock) {
            this.receiving = receiving;
        }

        // Disabling tears down the worker. Enabling does not start one; the next accepted frame
        // does.
        if (!receiving) {
            stopWorker();
        }
    }

    @Override
    public final void setRendering(boolean enable) {
        Trace.info(this.tag, this.getSessionId(), "enableRending ->" + enable);

        synchronized (this.renderingLock) {
            this.rendering = enable;
        }

    }

    public final boolean isRendering() {
        synchronized (this.renderingLock) {
            return this.rendering;
        }
    }

    @Override
    public final boolean isReceiving() {
        synchronized (this.receivingLock) {
            return this.receiving;
        }
    }

    @Override
    public final void setDeviceOrientation(int orientation) {
        Trace.info(this.tag, this.getSessionId(), "setDeviceOrientation ->" + orientation);
        synchronized (this.orientationLock) {
            this.deviceOrientation = orientation;
        }
    }

    private int getDeviceOrientation() {
        synchronized (this.orientationLock) {
            return this.deviceOrientation;
        }
    }

    @Override
    public final void setAutoRotate(boolean autoRotate) {
        Trace.info(this.tag, this.getSessionId(), "set video auto rotate");
        synchronized (this.autoRotateLock) {
            this.autoRotate = autoRotate;
        }
    }

    private boolean isAutoRotate() {
        synchronized (this.autoRotateLock) {
            return this.autoRotate;
        }
    }

    @Override
    public final boolean requestRender() {
        if (this.isReceiving() && this.isRendering()) {
            synchronized (this.workerLock) {
                if (this.workerHandler != null) {
                    // Render requests are delayed 10 ms and only posted while receiving, rendering
                    // and a worker are all present.
                    return this.workerHandler.postDelayed(new RenderRequestTask(this), 10L);
                }
            }
        }
        return false;
    }

    /**
     * Safe to call repeatedly; a second call finds no handler and returns. The handler is nulled
     * under workerLock so other callers immediately see no worker.
     */
    private void stopWorker() {
        Trace.info(this.tag, this.getSessionId(), "try stop worker");
        final CountDownLatch latch = new CountDownLatch(1);
        final HandlerThread thread;
        synchronized (this.workerLock) {
            if (this.workerHandler == null) {
                Trace.info(this.tag, this.sessionId, "worker is already stopped");
                return;
            }

            // Flagging stopped first makes a running FrameWorker loop exit at its next iteration.
            this.frameWorker.stopped.set(true);
            this.workerHandler.removeCallbacks(this.watchdog);
            ThreadUtils.runOnHandler(this.workerHandler, new WorkerStopTask(this, latch));
            this.workerHandler = null;
            thread = this.workerThread;
        }

        synchronized (this.codecLock) {
            // The next worker must register a fresh codec before decoding.
            this.codecNeedsUpdate = true;
        }
        // Waits at most 200 ms for the stop task before quitting the thread. quit discards any
        // messages still pending.
        ThreadUtils.awaitLatch(latch, 200L);
        thread.quit();
        Trace.info(this.tag, this.getSessionId(), "stop worker done");

    }

    private final Runnable watchdog;

    @Override
    public final void setProtocolVersion(int protocolVersion) {
        Trace.info(this.tag, this.getSessionId(), "set protocol ver -> " + protocolVersion);
        synchronized (this.protocolLock) {
            this.protocolVersion = protocolVersion;
        }
    }

    private int getProtocolVersion() {
        synchronized (this.protocolLock) {
            return this.protocolVersion;
        }
    }

    @Override
    public final void setCodecType(int type) {
        Trace.info(this.tag, this.getSessionId(), "set video codec type -> " + type);
        synchronized (this.codecLock) {
            // Only a changed type forces codec re-registration; setting the current type again
            // does nothing.
            if (this.codecType != type) {
                this.codecType = type;
                this.codecNeedsUpdate = true;
            }
        }
    }

    @Override
    public final void refreshCodec() {
        Trace.info(this.tag, this.getSessionId(), "refresh video codec");
        synchronized (this.codecLock) {
            this.codecNeedsUpdate = true;
        }
    }

    @Override
    public final void dispose() {
        // The worker is stopped first so no worker task touches the renderer while it is released
        // below. The following setReceiving(false) finds no worker and returns early.
        this.stopWorker();
        this.setReceiving(false);
        this.setRendering(false);
        synchronized (this.rendererLock) {
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
        }

        // Frames still queued go back to the pool.
        this.framePool.recycleAll(this.frameQueue.drain());
        Trace.info(this.tag, this.getSessionId(), "dispose receiver");
    }

    @Override
    public final void onFrame(int sequence, byte[] data, int length) {
        // Packets are ignored while not receiving or when data is null. Only accepted packets
        // refresh lastActivityTime.
        if (this.isReceiving() && data != null) {
            final long now = SystemClock.elapsedRealtime();
            this.lastActivityTime.set(now);
            int ret;
            // Every path must return this pooled record: after a failed unpack, after a rejected
            // push, or after the worker has handled it.
            final FrameRecord record = this.framePool.obtain(length);
            if (!this.firstFrameReceived) {
                Trace.info(this.tag, "onFirstFrameReceived ->" + this.sessionId);
                this.firstFrameReceived = true;
            }
            FrameUnpacker unpacker = this.frameUnpacker;
            switch(this.getProtocolVersion()){
                case 0:
                    ret = unpacker.unpackV0(data, length, record);
                    break;
                case 1:
                    ret = unpacker.unpackV1(data, length, record);
                    break;
                case 2:
                    ret = unpacker.unpackV2(data, length, record);
                    break;
                // Unknown protocol versions fail the unpack, so the record is recycled.
                default:
                    ret = -1;
                    break;
            }
            if (ret <= 0) {
                this.framePool.recycle(record);
                return;
            }
            record.sequence = sequence;
            record.receiveTime = now;
            if (this.getProtocolVersion() <= 0) {
                // Protocol 0 carries no frame type. It is derived from the low 5 bits of byte 24
                // of the packet: exactly 1 means not an I-frame, and any other value is treated as
                // one.
                boolean isIFrame = 1 != (data[24] & 31);
                record.frameType = (byte) (isIFrame ? 1 : 0);
            }
            record.keyFrame = 1 == record.frameType;
            if (!this.firstIFrameReceived && record.keyFrame) {
                Trace.info(this.tag, "onFirstIFrameReceived ->" + this.sessionId);
                this.firstIFrameReceived = true;
            }
            // Starts the worker lazily. ReceiverStarter is posted at the front so it binds the
            // thread and native state before any frame task runs.
            startWorker:
            {
                synchronized (this.workerLock) {
                    if (this.workerHandler == null) {
                        this.workerThread = new HandlerThread("nrtc_video_receiver_" + threadCounter.getAndAdd(1), Process.THREAD_PRIORITY_URGENT_DISPLAY);
                        this.workerThread.start();
                        this.workerHandler = new Handler(this.workerThread.getLooper());
                        this.frameWorker = new FrameWorker();
                        this.workerHandler.postAtFrontOfQueue(new ReceiverStarter(this));
                    } else {
                        break startWorker;
                    }
                }
                // Frames left in the queue by an earlier worker are returned to the pool so the
                // new worker starts clean.
                this.framePool.recycleAll(this.frameQueue.drain());

                synchronized (this.workerLock) {
                    if (this.workerHandler != null) {
                        // The first frame pass is delayed 10 ms and the first watchdog check 30 s.
                        this.workerHandler.postDelayed(this.frameWorker, 10L);
                        this.workerHandler.postDelayed(this.watchdog, 30000L);
                    }
                }

                Trace.info(this.tag, this.getSessionId(), "start worker");
            }
            // Push result: 0 means queued. -1 means the queue is flushed and the callback told. -2
            // means a drop is reported. On any nonzero result this record itself is recycled, not
            // queued.
            ret = this.frameQueue.push(record);
            if (ret != 0) {
                if (ret == -1) {
                    this.framePool.recycleAll(this.frameQueue.drain());
                    if (this.callback != null) {
                        this.callback.onFrameQueueFlushed(this.sessionId);
                    }
                }

                if (ret == -2 && this.callback != null) {
                    this.callback.onFrameDropped(this.sessionId);
                }

                this.framePool.recycle(record);
            } else {
                synchronized (this.workerLock) {
                    if (this.workerHandler != null) {
                        // One post per queued frame. Each run drains the whole queue, so later
                        // posts may find it empty and return at once.
                        this.workerHandler.post(this.frameWorker);
                    }
                }

                synchronized (this.statsLock) {
                    //statistics
                    ++this.receivedFrames;
                }

            }
        }
    }

    /**
     * Worker thread only. With hwDecoderTexture it recreates the EGL base, releasing any previous
     * one, and gives its context to native code before the codec is registered. Returns the native
     * result; nonzero means failure.
     */
    private int registerCodec(int width, int height) {
        this.threadChecker.checkIsOnValidThread();
        boolean useTextureBuffer = CompatManager.getBoolean(ConfigKeys.hwDecoderTexture);
        if (useTextureBuffer) {
            synchronized (this.eglLock) {
                if (this.eglBase != null) {
                    Trace.error(this.tag, "Egl context already set.");
                    this.eglBase.release();
                    this.eglBase = null;
                }

                this.eglBase = EglBaseFactory.create(this.eglContext, EglBase.CONFIG_DEFAULT);
                this.nativeVideo.setEglContext(this.eglBase.getEglBaseContext());
            }
        }

        int codec;
        String name;
        // Codec choice order: an explicit decoder name from config; then kind 4 when supported and
        // h264HwDecoderName is enabled; then a size rule; otherwise kind 4 or 2 after re-checking
        // support.
        if (CompatManager.isEnabled(ConfigKeys.videoDecoder) && StringUtils.isNotEmpty(name = CompatManager.getObject(ConfigKeys.videoDecoder))) {
            codec = CodecTypes.fromName(name);
        } else if (VideoHardwareDecoderHelper.isSupported() && CompatManager.isEnabled(ConfigKeys.h264HwDecoderName)) {
            codec = 4;
        } else if (!CodecHelper.preferHardwareDecoder.get()) {
            // Kind 2 is used up to 153600 pixels (480x320), or up to 307200 (640x480) on device
            // level 7 and above, or whenever hardware support is absent.
            if ((width * height <= 153600) || (SystemInfo.getDeviceLevel() >= 7 && width * height <= 307200) || !VideoHardwareDecoderHelper.isSupported()) {
                codec = 2;
            } else {
                codec = 4;
            }
        } else {
            VideoHardwareDecoderHelper.checkSupport();
            if (VideoHardwareDecoderHelper.isSupported()) {
                codec = 4;
            } else {
                codec = 2;
            }
        }
        this.codecKind = codec;
        return this.nativeVideo.registerReceiveCodec(this.nativeVideo.nativeHandle, this.codecKind, width, height);
    }

    @Override
    public final boolean isHardwareCodec() {
        synchronized (this.codecLock) {
            return CodecHelper.isHardwareCodec(this.codecKind);
        }
    }

    @Override
    public final boolean setupRenderer(IVideoRender renderer, boolean mirror, int scalingType) {
        // Not yet attached: attach to this session and initialize. Attached to this session: only
        // reapply mirror and scaling and return early, keeping the stored renderer. Attached
        // elsewhere: throw. A null renderer just releases the current one.
        Trace.info(this.tag, this.getSessionId(), "setup renderer");
        if (renderer != null) {
            if (!renderer.isAttachedToSession()) {
                if (renderer.attachToSession(this.getSessionId())) {
                    if (renderer.isExternalRender()) {
                        if (!renderer.initialize()) {
                            Trace.error(this.tag, this.getSessionId(), "render init error");
                            return false;
                        }
                    } else {
                        // Any renderer that is not external is cast to SurfaceRender; any other
                        // type throws here.
                        SurfaceRender surfaceRender = (SurfaceRender) renderer;
                        surfaceRender.init(this.eglContext, this);
                        surfaceRender.setMirror(mirror);
                        surfaceRender.setScalingType(ImageUtils.toScalingType(scalingType));
                        surfaceRender.refreshLayout();
                    }
                } else {
                    Trace.error(this.tag, this.getSessionId(), "try attachToSession session error");
                    return false;
                }
            } else if (renderer.getAttachedSession() != this.getSessionId()) {
                throw new RuntimeException("render session conflict!");
            } else {
                if (!renderer.isExternalRender()) {
                    SurfaceRender surfaceRender = (SurfaceRender) renderer;
                    surfaceRender.setMirror(mirror);
                    surfaceRender.setScalingType(ImageUtils.toScalingType(scalingType));
                    surfaceRender.refreshLayout();
                }

                Trace.info(this.tag, this.getSessionId(), "setup renderer done");
                return true;
            }
        }

        synchronized (this.rendererLock) {
            if (this.renderer != null) {
                // The previous renderer is released before the new one is stored.
                this.renderer.release();
                this.renderer = null;
            }

            this.renderer = renderer;
            if (this.renderer != null) {
                this.mirror = mirror;
                this.scalingType = scalingType;
            }
        }

        final CountDownLatch latch = new CountDownLatch(1);
        boolean posted;
        synchronized (this.workerLock) {
            if (this.workerHandler == null) {
                return true;
            }
            // Runs at the front of the queue so the renderer changes before further frames render.
            // The caller blocks until the task counts down, so this must not be called on the
            // worker thread.
            posted = this.workerHandler.postAtFrontOfQueue(new RendererSetupTask(this, latch));
        }
        if (posted) {
            ThreadUtils.awaitUninterruptibly(latch);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean setPlaybackTime(long playbackTime) {
        synchronized (this.positionLock) {
            this.playbackTime = playbackTime;
        }

        // The value is always stored first so ReceiverStarter applies it to a future worker. With
        // a running worker it is applied on that thread and the result awaited.
        return !this.isWorkerRunning() || this.postAndWait(new PlaybackTimeTask(this, playbackTime));
    }

    @Override
    public final void onRemoteEvent(long sessionId, boolean first, String msg) {
        // Renderer events are handled on the worker thread and dropped when no worker exists.
        synchronized (this.workerLock) {
            if (this.workerHandler != null) {
                this.workerHandler.post(new RendererEventTask(this, sessionId, first, msg));
            }
        }
    }

    @Override
    public final void onFrameRate(int frameRate) {
        // Statistics update even when no worker exists; only the forwarded task needs one.
        synchronized (this.statsLock) {
            this.frameRate = frameRate;
        }

        synchronized (this.workerLock) {
            if (this.workerHandler != null) {
                this.workerHandler.post(new FrameRateTask(this, frameRate));
            }
        }
    }

    @Override
    public final void onFlush() {
        synchronized (this.workerLock) {
            if (this.workerHandler != null) {
                this.workerHandler.post(new FlushTask(this));
            }
        }
    }

    @Override
    public final void onVideoSizeChanged(int width, int height, int rotation) {
        synchronized (this.statsLock) {
            this.videoWidth = width;
            this.videoHeight = height;
        }

        synchronized (this.workerLock) {
            if (this.workerHandler != null) {
                this.workerHandler.post(new VideoSizeTask(this, width, height, rotation));
            }
        }
    }

    @Override
    public final ReceiverStats getStatistics() {
        ReceiverStats statistics = new ReceiverStats();
        synchronized (this.statsLock) {
            statistics.frameRate = this.frameRate;
            statistics.width = this.videoWidth;
            statistics.height = this.videoHeight;
            statistics.renderedFrames = this.renderedFrames;
            statistics.receivedFrames = this.receivedFrames;

        }

        return statistics;
    }

    /**
     * Drains the frame queue on the worker thread until the queue is empty or stopped is set.
     */
    private final class FrameWorker implements Runnable{
        private int renderResult;
        private long lastSequence;
        AtomicBoolean stopped;

        private FrameWorker() {
            this.renderResult = -1;
            this.lastSequence = -1L;
            this.stopped = new AtomicBoolean(false);
        }

        @Override
        public final void run() {
            VideoReceiver.this.threadChecker.checkIsOnValidThread();

            while (!this.stopped.get()) {
                FrameRecord record = VideoReceiver.this.frameQueue.poll();
                if (record == null) {
                    break;
                }

                // Frames older than the last accepted sequence are dropped; equal sequences pass.
                // lastSequence starts at -1, so any nonnegative first sequence is accepted.
                if (record.sequence < this.lastSequence) {
                    VideoReceiver.this.framePool.recycle(record);
                } else {
                    this.lastSequence = record.sequence;
                    //rotate
                    int rotation = 0;
                    if (VideoReceiver.this.isAutoRotate()) {
                        int dsp_orientation = VideoReceiver.this.getDeviceOrientation();
                        // Example: device orientation 90, frame rotation 0, display rotation 90
                        // gives screen_rotation 270. The result is (360-90+0+270)%360 = 180.
                        int screen_rotation = (360 - ImageUtils.getDisplayRotation(VideoReceiver.this.context)) % 360;
                        rotation = ((360 - dsp_orientation + record.rotation) + screen_rotation) % 360;
                    }

                    // Frames with a zero-area size skip decoding but are still recycled below.
                    if (record.width * record.height > 0) {
                        if (!VideoReceiver.this.firstFrameReady) {
                            Trace.info(VideoReceiver.this.tag, "onFirstFrameReadyForDecoder ->" + VideoReceiver.this.sessionId);
                            if (VideoReceiver.this.callback != null) {
                                VideoReceiver.this.callback.onFirstFrameReady(VideoReceiver.this.getSessionId());
                            }
                            VideoReceiver.this.firstFrameReady = true;
                        }

                        // codecLock is held across registration, so isHardwareCodec never sees
                        // codecKind mid-change.
                        synchronized (VideoReceiver.this.codecLock) {
                            // Re-registration waits for a key frame. On failure with a hardware
                            // kind, hardware decoding is disabled globally and registration is
                            // retried once. That retry's result is not checked, and
                            // codecNeedsUpdate is cleared either way.
                            if (VideoReceiver.this.codecNeedsUpdate && record.keyFrame) {
                                if (VideoReceiver.this.registerCodec(record.width, record.height) != 0) {
                                    Trace.error(VideoReceiver.this.tag, VideoReceiver.this.getSessionId(), "register codec failed!");
                                    if (CodecHelper.isHardwareCodec(VideoReceiver.this.codecKind)) {
                                        Trace.error(VideoReceiver.this.tag, VideoReceiver.this.getSessionId(), "codec fallback to sw!");
                                        CodecHelper.setHardwareDecodeEnabled(false);
                                        CodecHelper.preferHardwareDecoder.set(false);
                                        VideoReceiver.this.registerCodec(record.width, record.height);
                                    }
                                }

                                VideoReceiver.this.codecNeedsUpdate = false;
                            }
                        }

                        if (VideoReceiver.this.isRendering()) {
                            VideoNative nativeVideo = VideoReceiver.this.nativeVideo;
                            this.renderResult = nativeVideo.onRemoteFrameRending(nativeVideo.nativeHandle, record.data, record.dataLen, record.keyFrame, record.width, record.height, rotation, record.timestamp);
                        } else {
                            // With rendering off, frames skip the native call but still count as
                            // rendered.
                            this.renderResult = 0;
                        }

                        if (this.renderResult < 0) {
                            // -13 from a hardware codec disables hardware decoding and forces
                            // re-registration on the next key frame.
                            if (VideoReceiver.this.isHardwareCodec() && this.renderResult == -13) {
                                CodecHelper.setHardwareDecodeEnabled(false);
                                synchronized (VideoReceiver.this.codecLock) {
                                    VideoReceiver.this.codecNeedsUpdate = true;
                                }
                            }
                        } else {
                            synchronized (VideoReceiver.this.statsLock) {
                                //statistics
                                ++VideoReceiver.this.renderedFrames;
                            }

                        }
                    }
                    // The record returns to the pool once the native call returns, so its data
                    // buffer can be reused for a later frame.
                    VideoReceiver.this.framePool.recycle(record);
                }
            }

        }
    }
}
