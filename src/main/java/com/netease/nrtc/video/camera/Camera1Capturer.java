/*
 * Runs an Android Camera1 device for video capture and hands each preview frame to the observer
 * from getObserver(), either as a SurfaceTexture texture or as an NV21 byte array. initialize
 * stores the SurfaceTextureHelper and takes its handler; all camera work then runs on that
 * handler's thread. Public calls post tasks there through postOnCameraThread, which refuses work
 * unless started is true. The thread-bound methods open the camera, pick the nearest supported
 * size and fps range, and release everything. A SystemMonitor listener restarts the camera once
 * availability returns after an eviction error.
 */
package com.netease.nrtc.video.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.SystemClock;
import android.view.WindowManager;

import com.netease.nrtc.base.Point;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.monitor.SystemMonitor;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.capture.CameraCaptureFormat;
import com.netease.nrtc.video.capture.CameraCapturerBase;
import com.netease.nrtc.video.capture.NearestFinder;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

/**
 * nrtc 采集
 */
public final class Camera1Capturer extends CameraCapturerBase {

    /**
     * Set by startCapture and cleared by onStop or a full stop; postOnCameraThread and both frame
     * callbacks do nothing while it is false.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Guards switchPending, so that only one camera switch can be queued at a time.
     */
    private final Object switchLock = new Object();
    /**
     * Held while the camera is opened and while cameraId changes, so the id and the opened device
     * stay in step.
     */
    private final Object cameraLock = new Object();
    /**
     * The last requested preview values, not the chosen ones; a camera switch and
     * CameraRestartTask reopen with them.
     */
    int previewWidth;
    int previewHeight;
    int previewFps;
    /**
     * Compared in setZoom to skip posting a task for the current value; reset to 0 on every stop.
     */
    int zoom = 0;
    /**
     * Read from the parameters only when zoom is supported, and reset to 0 on stop, so it reads 0
     * when no camera is open.
     */
    int maxZoom = 0;
    private Camera.CameraInfo cameraInfo;
    private boolean torchSupported = false;
    /**
     * The format the preview runs with now, or null when no preview is set up;
     * startPreviewOnCameraThread reconfigures only when a newly chosen format differs from it.
     */
    private CameraCaptureFormat captureFormat;
    private int cameraId;
    private volatile boolean switchPending;
    Camera camera;
    /**
     * Created lazily by setMeteringAreas, pointed at each newly opened camera, and dropped on
     * every stop.
     */
    private AreaFocusManager meteringHelper;
    private volatile boolean initialized = false;
    /**
     * Makes sure events.onStarted fires once per opened camera, on its first frame.
     */
    private boolean firstFrameReported;
    private FrameRateMonitor frameRateMonitor;

    /**
     * Taken from the SurfaceTextureHelper in initialize; its looper thread is the camera thread
     * that checkCameraThread enforces.
     */
    private volatile Handler handler;

    /**
     * Set on a CAMERA_ERROR_EVICTED error; getAndSet(false) below makes sure each eviction causes
     * only one restart.
     */
    private AtomicBoolean cameraError = new AtomicBoolean(false);
    /**
     * When the system reports the camera is available again after an eviction, this posts a
     * CameraRestartTask; the post is dropped if capture is no longer started.
     */
    private SystemMonitor.Listener monitorListener = new SystemMonitor.Listener() {
        @Override
        public final void onAvailabilityChanged(boolean available) {
            if (available && Camera1Capturer.this.cameraError.getAndSet(false)) {
                Camera1Capturer.this.postOnCameraThread(0, new CameraRestartTask(Camera1Capturer.this));
            }
        }
    };
    /**
     * Counts failed Camera.open attempts in startCaptureOnCameraThread; startCapture and
     * CameraRestartTask reset it to 0 before opening.
     */
    int retryCount;

    /**
     * 停止采集
     */
    @Override
    @SneakyThrows
    public void stopCapture() {
        Trace.info("Camera1Capturer", "stopCapture");

        // Lets this calling thread block until the camera thread has finished the full stop.
        final CountDownLatch barrier = new CountDownLatch(1);
        final boolean didPost = this.postOnCameraThread(0, () -> {
            stopCaptureOnCameraThread(true);
            barrier.countDown();
        });

        // The post fails when capture was never started or has already stopped, so the observer is
        // not told again.
        if (!didPost) {
            Trace.error("Camera1Capturer", "Calling stopCapture() for already stopped camera.");
            return;
        }

        // Waits at most 3 s; on timeout the camera thread's stack is logged and an error is
        // reported, but the method still goes on.
        if (!barrier.await(3000, TimeUnit.MILLISECONDS)) {
            Trace.error("Camera1Capturer", "Camera stop timeout");
            dumpCameraThreadStack();
            if (this.events != null) {
                this.events.onCameraError("Camera stop timeout");
            }
        }

        // The observer hears onCapturerStopped even after a timeout, so the caller's state moves
        // on regardless.
        final IVideoCapturer.VideoCapturerObserver observer = getObserver();
        if (observer != null) {
            observer.onCapturerStopped();
        }

        Trace.info("Camera1Capturer", "stopCapture done");
    }

    /**
     * 更新采集设置
     *
     * @param width           预览宽
     * @param height          预览高
     * @param framesPerSecond 预览帧率
     */
    @Override
    public void updateCaptureFormat(final int width, final int height, final int framesPerSecond) {

        // Runs on the camera thread; if the nearest supported format equals the current one, only
        // zoom and torch support are refreshed. Any exception is logged and not rethrown.
        Runnable runnable = () -> {
            try {
                startPreviewOnCameraThread(width, height, framesPerSecond);
            } catch (Exception e) {
                Trace.error("Camera1Capturer", "changeCaptureFormat failed " + e.getMessage());
            }
        };

        // Dropped silently when capture is not started, since postOnCameraThread returns false
        // then.
        postOnCameraThread(0, runnable);

    }

    /**
     * 初始化
     *
     * @param applicationContext context
     * @param frontCamera        是否为前置摄像头,
     */
    @Override
    public void initialize(final Context applicationContext, final boolean frontCamera,
                           final SurfaceTextureHelper surfaceTextureHelper, final CameraEvents cameraEvents,
                           final CapturerListener capturerListener) {
        // A second call is ignored until onStop clears the flag.
        if (this.initialized) {
            Trace.warn("Camera1Capturer", "duplicate initialize");
            return;
        }


        Trace.info("Camera1Capturer", "initialize");

        if (android.hardware.Camera.getNumberOfCameras() == 0) {
            throw new RuntimeException("No cameras available");
        }
        // Front selection picks id 1 only when at least two cameras exist; otherwise id 0 is used.
        if (frontCamera && android.hardware.Camera.getNumberOfCameras() >= 2) {
            this.cameraId = 1;
        } else {
            this.cameraId = 0;
        }
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.events = cameraEvents;
        this.listener = capturerListener;
        Trace.info("Camera1Capturer", "Camera1Capturer isCapturingToTexture : " + this.capturingToTexture);
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext not set.");
        }
        this.context = applicationContext;
        SystemMonitor.getInstance().start(applicationContext);
        // From here on every posted task runs on this handler's looper thread.
        this.handler = this.surfaceTextureHelper.handler;
        this.initialized = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Trace.info("Camera1Capturer", "onStart");
        SystemMonitor monitor = SystemMonitor.getInstance();
        SystemMonitor.Listener listener = this.monitorListener;
        if (listener != null) {
            // Removing before adding keeps exactly one copy of the listener, even when onStart
            // runs twice; the lock is the monitor object itself.
            synchronized (monitor) {
                monitor.listeners.remove(listener);
                monitor.listeners.add(listener);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing started makes postOnCameraThread refuse new tasks; clearing initialized lets
        // initialize run again.
        this.started.compareAndSet(true, false);
        this.initialized = false;
        Trace.info("Camera1Capturer", "onStop");
        SystemMonitor monitor = SystemMonitor.getInstance();
        SystemMonitor.Listener listener = this.monitorListener;
        if (listener != null) {
            synchronized (monitor) {
                monitor.listeners.remove(listener);
            }
        }
    }

    /**
     * 设置缩放
     *
     * @param zoom 放大倍数
     */
    @Override
    public void setZoom(int zoom) {
        Trace.info("Camera1Capturer", "setZoom -> " + zoom);
        // A request equal to the current zoom posts nothing.
        if (zoom != this.zoom) {
            if (!postOnCameraThread(0, new ZoomTask(this, zoom))) {
                Trace.warn("Camera1Capturer", "setZoom failed: camera may not running");
            }
        }
    }

    @Override
    public int getCurrentZoom() {
        return this.zoom;
    }

    @Override
    public int getMaxZoom() {
        return this.maxZoom;
    }

    /**
     * 闪光灯开关
     *
     * @param open true->开，false->关
     * @return 0: 成功, 1: 失败, 2: 不支持
     */
    @Override
    public int setFlash(boolean open) {

        // torchSupported is only set once a preview has been configured, so before that this
        // returns 2 (not supported).
        int ret = 0;
        if (this.torchSupported) {
            if (!postOnCameraThread(0, new FlashTask(this, open))) {
                Trace.warn("Camera1Capturer", "setFlash failed: camera may not running");
                ret = 1;
            } else {
                Trace.info("Camera1Capturer", "setFlash -> " + open);
            }
        } else {
            Trace.warn("Camera1Capturer", "not supported torch flash");
            ret = 2;
        }

        return ret;
    }

    @Override
    public int switchCamera() {
        Trace.info("Camera1Capturer", "switchCamera");

        // Always returns 0; problems are reported only through listener.onError.
        if (Camera.getNumberOfCameras() < 2) {
            if (this.listener != null) {
                this.listener.onError("No camera to switch to.");
            }
            return 0;
        }
        // The check and the set happen under one lock, so two racing calls cannot both queue a
        // switch.
        synchronized (this.switchLock) {
            if (this.switchPending) {
                Trace.error("Camera1Capturer", "Ignoring camera switch request.");
                if (this.listener != null) {
                    this.listener.onError("Pending camera switch already in progress.");
                }
                return 0;
            }
            this.switchPending = true;
        }

        // On the camera thread: stop without clearing started, move to the next id, then reopen
        // with the stored preview request. For example, with two cameras, id 1 becomes (1 + 1) % 2
        // = 0.
        Runnable switchAction = () -> {
            checkCameraThread();

            if (!this.started.get()) {
                Trace.error("Camera1Capturer", "switchCameraOnCameraThread: Camera is stopped");
            } else {
                Trace.info("Camera1Capturer", "switchCameraOnCameraThread");

                // Passing false keeps started true and leaves queued tasks in place; otherwise the
                // start that follows would bail out at once.
                this.stopCaptureOnCameraThread(false);
                synchronized (this.cameraLock) {
                    // 切换摄像头
                    this.cameraId = (this.cameraId + 1) % Camera.getNumberOfCameras();
                }
                this.startCaptureOnCameraThread(this.previewWidth, this.previewHeight, this.previewFps);

                Trace.info("Camera1Capturer", "switchCameraOnCameraThread done");
            }

            // Cleared on both branches, so a switch that found the camera stopped does not block
            // later requests.
            synchronized (this.switchLock) {
                this.switchPending = false;
            }

            // 通知结果
            if (this.listener != null) {
                // cameraInfo is reloaded when the new camera opens, so this reports the facing of
                // the camera now in use.
                this.listener.onStateChanged(Camera1Helper.isFrontFacing(this.cameraInfo));
            }
        };

        if (!this.postOnCameraThread(0, switchAction)) {
            if (this.listener != null) {
                this.listener.onError("Camera is stopped.");
            }
        }

        return 0;
    }

    /**
     * 测光区域设置
     *
     * @param x 位置
     * @param y 位置
     */
    @Override
    public void setMeteringAreas(float x, float y) {
        // Runs on the caller's thread, not the camera thread, and needs an open camera.
        if (!this.initialized || this.camera == null) {
            Trace.warn("Camera1Capturer", "setMeteringAreas failed because camera not initialized");
            return;
        }

        // The empty callback only lets the non-null check below pass; stopCaptureOnCameraThread
        // clears the helper again.
        if (this.meteringHelper == null) {
            this.meteringHelper = new AreaFocusManager(this.context);
            this.meteringHelper.camera = camera;
            this.meteringHelper.callback = new CaptureCallback() { };
        }
        AreaFocusManager helper = this.meteringHelper;
        if (helper.camera != null && helper.callback != null) {
            try {
                Rect rect;
                if (helper.context == null) {
                    rect = null;
                } else {
                    // Side of the metering square in camera units; the camera's coordinate range
                    // is -1000 to 1000 on each axis.
                    int areaSize = 200;
                    int rotation = helper.context == null ? 0
                            : ((WindowManager) helper.context.getSystemService("window")).getDefaultDisplay().getRotation();
                    WindowManager windowManager = (WindowManager) helper.context.getSystemService("window");
                    int width = windowManager.getDefaultDisplay().getWidth();
                    int height = windowManager.getDefaultDisplay().getHeight();
                    // A 200-pixel square around the touch point in screen pixels, stored on the
                    // helper; the metering rect below is computed on its own.
                    helper.focusArea = new Rect(Math.round(x - 100.0F), Math.round(y - 100.0F), Math.round(100.0F + x),
                            Math.round(100.0F + y));
                    // 屏幕坐标映射到相机的 [-1000, 1000] 坐标系
                    int areaY;
                    int areaX;
                    // For example, at rotation 0 on a 1080x1920 screen, a touch at (540, 0) maps
                    // to areaX = 540/1080*2000-1000 = 0 and areaY = 0/1920*2000-1000 = -1000.
                    // Rotation 1 negates both, so x = 0 gives 1000.
                    switch (rotation) {
                        case 0:
                        case 2:
                            areaX = (int) (x / width * 2000.0F - 1000.0F);
                            areaY = (int) (y / height * 2000.0F - 1000.0F);
                            break;
                        case 1:
                            areaX = (int) (-x / width * 2000.0F + 1000.0F);
                            areaY = (int) (-y / height * 2000.0F + 1000.0F);
                            break;
                        case 3:
                            areaX = (int) (-x / width * 2000.0F + 1000.0F);
                            areaY = (int) (y / height * 2000.0F - 1000.0F);
                            break;
                        default:
                            areaY = 0;
                            areaX = 0;
                            break;
                    }
                    // left is taken from areaY and top from areaX, so the axes are swapped between
                    // screen and camera space. Only the start edges pass through clamp; the end
                    // edges are limited to [-1000, 1000] just below.
                    int left = AreaFocusManager.clamp(areaY - areaSize / 2);
                    int top = AreaFocusManager.clamp(areaX - areaSize / 2);
                    float rightEdge = left + areaSize;
                    float right = rightEdge > 1000.0F ? 1000.0F : rightEdge < -1000.0F ? -1000.0F : rightEdge;
                    float bottom = top + areaSize;
                    if (bottom > 1000.0F) {
                        bottom = 1000.0F;
                    } else if (bottom < -1000.0F) {
                        bottom = -1000.0F;
                    }
                    RectF area = new RectF(left, top, right, bottom);
                    rect = new Rect(Math.round(area.left), Math.round(area.top), Math.round(area.right),
                            Math.round(area.bottom));
                }
                // The metering area is set only on devices that support at least one.
                // setParameters is still called either way, and its failure is logged on its own.
                Camera.Parameters parameters = helper.camera.getParameters();
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<>();
                    // 1000 is the area weight passed to Camera.Area.
                    meteringAreas.add(new Camera.Area(rect, 1000));
                    parameters.setMeteringAreas(meteringAreas);
                }
                try {
                    helper.camera.setParameters(parameters);
                } catch (Exception e) {
                    Trace.error(helper.tag, "focusArea failed: " + e.getMessage());
                }
            } catch (Exception e) {
                Trace.warn(helper.tag, "Camera AreaFocus failed:" + e.getMessage());
            }
        }
    }

    @Override
    public void startCapture(final int width, final int height, final int frameRate) {
        // Throws unless initialize ran. getAndSet lets only one concurrent start go ahead, and
        // started must already be true for postOnCameraThread to accept the task.
        Trace.info("Camera1Capturer", "startCapture requested: " + (isFrontCamera(String.valueOf(this.cameraId)) ? "front " : "back ") + width + "x" + height + "@" + frameRate);
        if (!this.initialized) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }
        if (this.started.getAndSet(true)) {
            Trace.error("Camera1Capturer", "Camera has already been started.");
            return;
        }
        final boolean didPost = this.postOnCameraThread(0, () -> {
            retryCount = 0;
            startCaptureOnCameraThread(width, height, frameRate);
        });

        // If posting fails, the start is reported as failed and started is rolled back so a later
        // call can try again.
        if (!didPost) {
            notifyCapturerStarted(false);
            if (this.events != null) {
                this.events.onCameraError("Could not post task to camera thread.");
            }

            this.started.set(false);
        }
    }

    /**
     * Opens the camera, attaches the SurfaceTexture and the error callback, configures and starts
     * the preview, then reports success. Any failure tears everything down and reports failure.
     */
    final void startCaptureOnCameraThread(final int width, final int height, final int frameRate) {
        checkCameraThread();
        if (!this.started.get()) {
            Trace.error("Camera1Capturer", "startCaptureOnCameraThread: Camera is stopped");
            return;
        }
        // A non-null camera means one is already open; a switch or restart must release it first.
        if (this.camera != null) {
            Trace.error("Camera1Capturer", "startCaptureOnCameraThread: Camera has already been started.");
            return;
        }

        // Reset so the first frame of this camera fires events.onStarted.
        this.firstFrameReported = false;

        try {
            try {
                synchronized (this.cameraLock) {
                    Trace.info("Camera1Capturer", "Opening camera " + this.cameraId);
                    if (this.events != null) {
                        this.events.onCameraOpening(String.valueOf(this.cameraId));
                    }
                    this.camera = android.hardware.Camera.open(this.cameraId);
                    // Repoints an existing metering helper at the new device.
                    if (this.meteringHelper != null) {
                        this.meteringHelper.camera = this.camera;
                    }
                    this.cameraInfo = new android.hardware.Camera.CameraInfo();
                    android.hardware.Camera.getCameraInfo(this.cameraId, this.cameraInfo);
                }
            } catch (final RuntimeException e) {
                // Counts the failure; a retry 500 ms later is posted only if retryCount is still
                // at most 0 after the increment. Otherwise the exception goes to the outer catch.
                this.retryCount++;
                if (this.retryCount <= 0) {
                    Trace.error("Camera1Capturer", "Camera.open failed, retrying " + e.getMessage());
                    this.postOnCameraThread(500, () -> {
                        startCaptureOnCameraThread(width, height, frameRate);
                    });
                    return;
                }
                throw e;
            }


            this.camera.setPreviewTexture(this.surfaceTextureHelper.surfaceTexture);
            this.camera.setErrorCallback(this.errorCallback);
            startPreviewOnCameraThread(width, height, frameRate);

            notifyCapturerStarted(true);

        } catch (final IOException | RuntimeException e) {
            Trace.error("Camera1Capturer", "startCapture failed " + e.getMessage());
            stopCaptureOnCameraThread(true);
            notifyCapturerStarted(false);
            if (this.events != null) {
                this.events.onCameraError("Camera can not be started.");
            }
        }
    }

    /**
     * 启动预览
     *
     * @param width           宽
     * @param height          高
     * @param framesPerSecond 帧率
     */
    private void startPreviewOnCameraThread(final int width, final int height, final int framesPerSecond) {
        // Shared by the initial start and updateCaptureFormat; it returns quietly when the camera
        // is stopped or the parameters can't be read.
        checkCameraThread();
        if (!this.started.get() || this.camera == null) {
            Trace.error("Camera1Capturer", "startPreviewOnCameraThread: Camera is stopped");
            return;
        }
        final android.hardware.Camera.Parameters parameters = getParametersSafe(this.camera);
        if (parameters == null) {
            Trace.error("Camera1Capturer", "startPreviewOnCameraThread: getParametersSafe failed");
            return;
        }

        Trace.info("Camera1Capturer", "startPreviewOnCameraThread requested: " + width + "x" + height + "@" + framesPerSecond);

        // Zoom limit and torch support are refreshed on every call, even when the format below
        // turns out unchanged.
        if (parameters.isZoomSupported()) {
            this.maxZoom = parameters.getMaxZoom();
        }
        final List<String> flashModes = parameters.getSupportedFlashModes();
        this.torchSupported = null != flashModes && flashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);

        // The request is stored, not the chosen size, so a switch or restart asks for the same
        // thing again.
        this.previewWidth = width;
        this.previewHeight = height;
        this.previewFps = framesPerSecond;
        List<CameraCaptureFormat.FpsRange> fpsList = Camera1Helper.toFpsRanges(parameters.getSupportedPreviewFpsRange());
        Trace.info("Camera1Capturer", "Supported fps ranges: " + fpsList);
        // 保留上限不低于请求帧率的范围，都不满足时使用全部范围
        List<CameraCaptureFormat.FpsRange> availableList = new ArrayList<>();
        for (int i = 0; i < fpsList.size(); i++) {
            if (fpsList.get(i).max >= framesPerSecond * 1000) {
                availableList.add(fpsList.get(i));
            }
        }
        if (!availableList.isEmpty()) {
            fpsList = availableList;
        }
        Trace.info("Camera1Capturer", "Available fps ranges: " + fpsList);
        CameraCaptureFormat.FpsRange chooseFps = NearestFinder.findNearestEntry(fpsList, framesPerSecond);
        Trace.info("Camera1Capturer", "choose fps ranges: " + chooseFps);

        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        List<Point> availableSizes = Camera1Helper.toResolutions(sizeList);
        Point chooseSize = NearestFinder.findNearest(availableSizes, width, height);

        Trace.debug("Camera1Capturer", "supported preview sizes: " + formatSizes(sizeList));
        Trace.info("Camera1Capturer", "request preview size (" + width + "x" + height + "), choose (" + chooseSize + ")");

        CameraCaptureFormat captureFormat = new CameraCaptureFormat(chooseSize.x, chooseSize.y, chooseFps);


        // An equal format means the running preview is left untouched.
        if (!captureFormat.equals(this.captureFormat)) {
            // 关闭闪光灯
            final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes != null && supportedFlashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                Trace.info("Camera1Capturer", "set flash mode off");
            }
            // 调节白平衡
            final List<String> supportedWhiteBalances = parameters.getSupportedWhiteBalance();
            if (supportedWhiteBalances != null && supportedWhiteBalances.contains(android.hardware.Camera.Parameters.WHITE_BALANCE_AUTO)) {
                parameters.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_AUTO);
                Trace.info("Camera1Capturer", "set white balance auto");
            }
            // 调节对焦方式
            final List<String> supportedFocusMode = parameters.getSupportedFocusModes();
            if (supportedFocusMode != null) {
                if (supportedFocusMode.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    Trace.info("Camera1Capturer", "set focus mode continuous-video");
                } else if (supportedFocusMode.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
                    Trace.info("Camera1Capturer", "set focus mode auto");
                }
            }
            // 调节抗闪烁方式
            final List<String> supportedAntiBanding = parameters.getSupportedAntibanding();
            if (null != supportedAntiBanding && supportedAntiBanding.contains(android.hardware.Camera.Parameters.ANTIBANDING_AUTO)) {
                parameters.setAntibanding(android.hardware.Camera.Parameters.ANTIBANDING_AUTO);
                Trace.info("Camera1Capturer", "set anti banding auto");
            }
            // 调改防抖方式
            if (parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
                Trace.info("Camera1Capturer", "set video stabilization true");
            }

            // A range with max 0 or less leaves the device's default fps range in place.
            if (captureFormat.fpsRange.max > 0) {
                parameters.setPreviewFpsRange(captureFormat.fpsRange.min, captureFormat.fpsRange.max);
            }
            parameters.setPreviewSize(chooseSize.x, chooseSize.y);
            // In byte-buffer mode frames arrive as NV21, the layout that frameSize() buffers are
            // sized for.
            if (!this.capturingToTexture) {
                parameters.setPreviewFormat(android.graphics.ImageFormat.NV21);
            }

            // The picture size is matched to the same requested width and height as the preview.
            List<Camera.Size> pictureList = parameters.getSupportedPictureSizes();
            List<Point> pictureSizes = Camera1Helper.toResolutions(pictureList);
            Point choosePictureSize = NearestFinder.findNearest(pictureSizes, width, height);
            parameters.setPictureSize(choosePictureSize.x, choosePictureSize.y);
            Trace.info("Camera1Capturer", "supported picture sizes: " + formatSizes(pictureList));
            Trace.info("Camera1Capturer", "request picture size (" + width + "x" + height + "), choose (" + choosePictureSize + ")");

            // A running preview must be stopped and its frame sink detached before new parameters
            // are applied.
            if (this.captureFormat != null) {
                this.camera.stopPreview();
                if (this.capturingToTexture) {
                    this.surfaceTextureHelper.stopListening();
                } else {
                    this.camera.setPreviewCallbackWithBuffer(null);
                }
            }
            Trace.info("Camera1Capturer", "Start capturing: " + captureFormat);
            this.captureFormat = captureFormat;
            this.camera.setParameters(parameters);
            if (!this.capturingToTexture) {
                // Three buffers of one frame each circulate: each callback returns its buffer
                // through addCallbackBuffer, so capture never needs a new allocation.
                int actualBufSize = captureFormat.frameSize();
                for (int i = 0; i < 3; i++) {
                    final ByteBuffer buffer = ByteBuffer.allocate(actualBufSize);
                    this.camera.addCallbackBuffer(buffer.array());
                }
            }
            // The display rotation stays at 0; the sensor orientation goes to the observer with
            // each frame instead.
            this.camera.setDisplayOrientation(0);

            if (this.capturingToTexture) {
                // Texture frames arrive on the camera thread. When capture has stopped, the frame
                // is handed back so the helper can deliver more.
                this.surfaceTextureHelper.startListening((textureId, transformMatrix) -> {
                    checkCameraThread();
                    if (!this.started.get()) {
                        Trace.error("Camera1Capturer", "Texture frame captured but camera is no longer running.");
                        this.surfaceTextureHelper.returnTextureFrame();
                        return;
                    }
                    if (this.events != null && !this.firstFrameReported) {
                        this.events.onStarted();
                        this.firstFrameReported = true;
                    }
                    // frameRateMonitor is set only after startPreview, but this callback runs on
                    // the camera thread, which is busy in this method until it returns, so the
                    // monitor exists by then.
                    this.frameRateMonitor.onFrameCaptured();
                    final IVideoCapturer.VideoCapturerObserver observer = getObserver();
                    if (observer != null) {
                        // The fps passed on is the range maximum divided by 1000, e.g. 30000 gives
                        // 30.
                        observer.onTextureFrameCaptured(this.captureFormat.width, this.captureFormat.height,
                                textureId, transformMatrix,
                                this.cameraInfo.orientation, this.captureFormat.fpsRange.max / 1000,
                                SystemClock.elapsedRealtime(),
                                Camera1Helper.isFrontFacing(this.cameraInfo));
                    }
                });
            } else {
                this.camera.setPreviewCallbackWithBuffer((data, callbackCamera) -> {
                    checkCameraThread();
                    if (!this.started.get()) {
                        Trace.error("Camera1Capturer", "onPreviewFrame: Camera is stopped");
                        return;
                    }
                    // Frames must come from the camera opened now; a stale device's callback fails
                    // fast.
                    if (this.camera != callbackCamera) {
                        throw new RuntimeException("Unexpected camera in callback!");
                    }
                    if (this.events != null && !this.firstFrameReported) {
                        this.events.onStarted();
                        this.firstFrameReported = true;
                    }
                    this.frameRateMonitor.onFrameCaptured();

                    final IVideoCapturer.VideoCapturerObserver observer = getObserver();
                    if (observer != null) {
                        observer.onByteBufferFrameCaptured(data, this.captureFormat.frameSize(),
                                this.captureFormat.width, this.captureFormat.height,
                                this.cameraInfo.orientation, this.captureFormat.fpsRange.max / 1000,
                                13, SystemClock.elapsedRealtime(),
                                Camera1Helper.isFrontFacing(this.cameraInfo));
                    }
                    // Returns the buffer to the camera's queue; without this the three buffers
                    // would run out and frames would stop.
                    callbackCamera.addCallbackBuffer(data);
                });
            }
            // A new monitor is made for each newly applied format, and the previous one is
            // released first.
            this.camera.startPreview();
            if (this.frameRateMonitor != null) {
                this.frameRateMonitor.release();
            }

            this.frameRateMonitor = new FrameRateMonitor(this.events);
            Trace.info("Camera1Capturer", "Start capturing done");
        }
    }

    /**
     * Builds a log string such as "[640x480, 1280x720]", with no separator after the last entry.
     */
    private static String formatSizes(List<Camera.Size> sizeList) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        final int count = sizeList.size();
        for (int i = 0; i < count; i++) {
            Camera.Size size = sizeList.get(i);
            sb.append(size.width);
            sb.append("x");
            sb.append(size.height);
            if (i != count - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 停止采集
     */
    void stopCaptureOnCameraThread(final boolean stopHandlerThread) {
        // With true, started is cleared and every task posted with this capturer as token is
        // removed, including pending retries. With false, as used by switch and restart, both stay
        // so a start can follow.
        checkCameraThread();
        Trace.info("Camera1Capturer", "stopCaptureOnCameraThread");

        if (stopHandlerThread) {
            this.started.set(false);
            this.handler.removeCallbacksAndMessages(this);
        }
        // Called in byte-buffer mode as well, so texture listening is always detached.
        this.surfaceTextureHelper.stopListening();

        Trace.info("Camera1Capturer", "Stop preview.");
        if (this.camera != null) {
            // A failing stopPreview is only logged, so the camera is still released below.
            try {
                this.camera.stopPreview();
                this.camera.setPreviewCallbackWithBuffer(null);
                this.camera.setPreviewTexture(null);
            } catch (Exception e) {
                Trace.error("Camera1Capturer", "stopPreview failed " + e.getMessage());
            }
        }

        // A null captureFormat makes the next startPreviewOnCameraThread run the full
        // configuration again.
        this.captureFormat = null;
        this.zoom = 0;
        this.maxZoom = 0;
        this.torchSupported = false;

        Trace.info("Camera1Capturer", "Release camera.");
        // The helper is cut loose and dropped; the next setMeteringAreas builds a new one for the
        // new camera.
        if (this.meteringHelper != null) {
            AreaFocusManager helper = this.meteringHelper;
            helper.context = null;
            helper.camera = null;
            helper.callback = null;
            helper.focusArea = null;
            this.meteringHelper = null;
        }
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
        }
        if (this.frameRateMonitor != null) {
            this.frameRateMonitor.release();
            this.frameRateMonitor = null;
        }
        // onStopped fires on switches and restarts too, not only on a final stop.
        if (this.events != null) {
            this.events.onStopped();
        }
        Trace.info("Camera1Capturer", "stopCaptureOnCameraThread done");
    }

    private boolean postOnCameraThread(final int delay, final Runnable runnable) {
        // Tasks carry this capturer as token so removeCallbacksAndMessages(this) can drop them;
        // the delay counts from uptimeMillis, the clock postAtTime uses.
        return this.handler != null && this.started.get() && this.handler.postAtTime(runnable, this, SystemClock.uptimeMillis() + delay);
    }

    private void checkCameraThread() {
        // Without a handler the check only logs; a call from any other thread throws.
        if (this.handler == null) {
            Trace.error("Camera1Capturer", "Camera is not initialized - can't check thread.");
        } else if (Thread.currentThread() != this.handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    /**
     * Logs the camera thread's stack, used when a stop takes longer than 3 s.
     */
    private void dumpCameraThreadStack() {
        Thread thread = null;
        if (this.handler != null) {
            thread = this.handler.getLooper().getThread();
        }

        if (thread != null) {
            final StackTraceElement[] threadStackTrace = thread.getStackTrace();
            if (threadStackTrace.length > 0) {
                Trace.info("Camera1Capturer", "Camera1Capturer stacks trace:");
                for (final StackTraceElement element : threadStackTrace) {
                    Trace.info("Camera1Capturer", element.toString());
                }
            }
        }
    }

    /**
     * Registered on every camera that is opened, and routes errors to onCameraError.
     */
    private final Camera.ErrorCallback errorCallback = new CameraErrorCallback(this);

    final void onCameraError(final int error) {
        String errorMessage = "Camera error: " + error;
        // Server death only changes the message. Eviction arms cameraError so the SystemMonitor
        // listener restarts the camera later. Every error is passed on to events.
        if (error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
            errorMessage = "Camera server died!";
        } else if (error == android.hardware.Camera.CAMERA_ERROR_EVICTED) {
            this.cameraError.set(true);
        }
        Trace.error("Camera1Capturer", errorMessage);
        if (this.events != null) {
            this.events.onCameraError(errorMessage);
        }
    }

    private void notifyCapturerStarted(boolean isSuccess) {
        final IVideoCapturer.VideoCapturerObserver observer = getObserver();
        if (null != observer) {
            observer.onCapturerStarted(isSuccess);
        }
    }

    /**
     * Returns null, rather than throwing, for a null camera or when getParameters fails.
     */
    static android.hardware.Camera.Parameters getParametersSafe(Camera camera) {
        if (camera == null) {
            return null;
        }
        android.hardware.Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            Trace.error("Camera1Capturer", "getParametersSafe failed, " + e.getMessage());
        }
        return parameters;
    }
}
