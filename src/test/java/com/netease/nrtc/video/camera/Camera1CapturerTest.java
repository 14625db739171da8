/*
 * Exercises Camera1Capturer under Robolectric camera shadows, either started directly or through
 * VideoSender. setUp registers a back camera (id 0, facing 0) and a front camera (id 1, facing 1)
 * and keeps each one's Parameters. Tests set capabilities on those Parameters before a start and
 * read back what the capturer applied. Recorder logs every capturer callback as a string into a
 * thread-safe list. onThread posts a no-op to a handler and waits for it, so any work queued
 * earlier on that thread has finished before the assertions run.
 */
package com.netease.nrtc.video.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Handler;


import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.capture.CameraCapturerBase;
import com.netease.nrtc.video.common.SenderListener;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.receiver.VideoSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Camera1CapturerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Index 0 holds the back camera's parameters and index 1 the front camera's; tests starting
     * with front=true act on params[1].
     */
    private final Camera.Parameters[] params = new Camera.Parameters[2];
    private SurfaceTextureHelper helper;
    private Camera1Capturer capturer;

    @Before
    public void setUp() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing equals id, so 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT; the
            // orientations are 90 and 270.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            params[id] = camera.getParameters();
            camera.release();
        }
        // This helper's handler is the camera thread for capturers started through start();
        // tearDown quits its looper.
        helper = SurfaceTextureHelper.create("camera-test", null);
    }

    @After
    public void tearDown() {
        // onStop follows stopCapture, pairing with the onStart and startCapture calls in start().
        if (capturer != null) {
            capturer.stopCapture();
            capturer.onStop();
        }
        helper.handler.getLooper().quitSafely();
    }

    /**
     * One Recorder serves as observer, camera-event listener and capturer listener, so every
     * callback lands in log. The final onCameraThread waits for the open that startCapture posted.
     */
    private void start(boolean front) throws Exception {
        capturer = new Camera1Capturer();
        Recorder recorder = new Recorder();
        capturer.registerObserver(recorder);
        capturer.onStart();
        capturer.initialize(context, front, helper, recorder, recorder);
        capturer.startCapture(600, 400, 20);
        onCameraThread(() -> { });
    }

    private void onCameraThread(Runnable r) throws Exception {
        onThread(helper.handler, r);
    }

    /**
     * A Looper runs messages in order, so once this no-op has run, everything posted before it has
     * run too; the assert fails if the thread is stuck for 3 seconds.
     */
    private static void onThread(Handler handler, Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            r.run();
            done.countDown();
        });
        assertTrue(done.await(3, TimeUnit.SECONDS));
    }

    @Test
    public void captureThroughVideoSender() throws Exception {
        CountDownLatch firstFrame = new CountDownLatch(1);
        // The listener is a dynamic proxy. onFirstFrameAvailable releases the latch, onCapture*
        // and onCameraEvent calls are logged with their arguments and thread name, boolean methods
        // answer true, and all others return null.
        VideoSender sender = VideoSender.create(context, null, (SenderListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SenderListener.class}, (proxy, m, a) -> {
                    if (m.getName().equals("onFirstFrameAvailable")) {
                        firstFrame.countDown();
                    } else if (m.getName().startsWith("onCapture") || m.getName().equals("onCameraEvent")) {
                        log.add(m.getName() + Arrays.toString(a) + "@" + Thread.currentThread().getName());
                    }
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        capturer = new Camera1Capturer();
        sender.setCapturer(capturer);
        sender.startCapture(true, 600, 400, 20);
        // A capturer started by VideoSender runs on its own handler, read by reflection; the log
        // entries show its thread is named VideoCapturer.
        Handler cameraThread = ReflectionHelpers.getField(capturer, "handler");
        onThread(cameraThread, () -> { });
        assertTrue(log.contains("onCameraEvent[0, 1, 1]@VideoCapturer"));
        // For the requested 600x400 at 20 fps, the front parameters end up with a 640x480 preview
        // and a 10000-30000 range, which is fps times 1000.
        assertEquals("640x480", params[1].getPreviewSize().width + "x" + params[1].getPreviewSize().height);
        int[] fps = new int[2];
        params[1].getPreviewFpsRange(fps);
        assertEquals("[10000, 30000]", Arrays.toString(fps));

        Camera camera = capturer.camera;
        for (int i = 0; i < 3; i++) {
            // Each preview callback runs on the camera thread with a 640*480*3/2 = 460800-byte
            // buffer, one 12-bit-per-pixel frame.
            onThread(cameraThread, () -> shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]));
        }
        assertTrue(firstFrame.await(3, TimeUnit.SECONDS));
        assertEquals(640, sender.getEncodeSize().width);
        assertEquals(480, sender.getEncodeSize().height);
        assertTrue(log.contains("onCameraEvent[0, 5, open success]@VideoCapturer"));
        assertTrue(log.contains("onCaptureStateChanged[true]@VideoCapturer"));

        // Stopping must release the shadow camera and produce both the stop camera event and an
        // onCaptureStopped call.
        sender.stopCapture();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(log.contains("onCameraEvent[0, 4, ]@VideoCapturer"));
        assertTrue(log.stream().anyMatch(e -> e.startsWith("onCaptureStopped")));
        sender.dispose();
        // This looper belongs to the sender-driven capturer, not to helper, so the test quits it
        // itself.
        cameraThread.getLooper().quitSafely();
    }

    @Test
    public void zoomIsClampedToMaxZoom() throws Exception {
        // Zoom support and a maximum of 10 are set before start; the request for 15 must be stored
        // as 10, both in the parameters and in the capturer.
        params[1].set("zoom-supported", "true");
        params[1].set("max-zoom", "10");
        start(true);
        capturer.setZoom(15);
        onCameraThread(() -> { });
        assertEquals(10, params[1].getZoom());
        assertEquals(10, capturer.getCurrentZoom());
    }

    @Test
    public void flashNeedsTorch() throws Exception {
        // Only the front parameters are given torch. setFlash returns 0 and sets torch there;
        // after a restart on the back camera, which was given no torch mode, it returns 2.
        shadowOf(params[1]).setSupportedFlashModes("torch", "off");
        start(true);
        assertEquals(0, capturer.setFlash(true));
        onCameraThread(() -> { });
        assertEquals("torch", params[1].getFlashMode());
        // The first capturer is stopped before start() replaces the field, because tearDown stops
        // only the last one.
        capturer.stopCapture();
        capturer.onStop();
        start(false);
        assertEquals(2, capturer.setFlash(true));
    }

    @Test
    public void switchOpensOtherCamera() throws Exception {
        start(true);
        Camera first = capturer.camera;
        // Switching from the front camera must release it, open id 0, and report the new state as
        // not front.
        capturer.switchCamera();
        onCameraThread(() -> { });
        assertTrue(shadowOf(first).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(log.contains("switched:false"));
    }

    @Test
    public void meteringAreaReachesParameters() throws Exception {
        // With one metering area allowed, the point 100,100 must produce a single area whose rect
        // is 200 units wide.
        shadowOf(params[1]).setMaxNumMeteringAreas(1);
        start(true);
        capturer.setMeteringAreas(100, 100);
        List<Camera.Area> areas = params[1].getMeteringAreas();
        assertEquals(1, areas.size());
        assertEquals(200, areas.get(0).rect.width());
    }

    @Test
    public void frozenOrEvictedCameraIsReported() throws Exception {
        start(true);
        // Advancing the shadow clock 2.1 s with no frames, then letting the camera thread run,
        // makes the capturer report a freeze.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        onCameraThread(() -> { });
        assertTrue(log.contains("freeze"));
        Camera first = capturer.camera;
        // The error callback the capturer registered on the camera is fired with
        // CAMERA_ERROR_EVICTED, which is 2, so the message reads "Camera error: 2".
        Camera.ErrorCallback callback = ReflectionHelpers.getField(first, "mErrorCallback");
        callback.onError(Camera.CAMERA_ERROR_EVICTED, first);
        assertTrue(log.contains("error:Camera error: 2"));

        // Once the camera2 manager shadow lists camera "0", the next turn of the camera thread
        // releases the evicted camera and opens a new one. The front id 1 is therefore logged as
        // opening twice.
        shadowOf(context.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        onCameraThread(() -> { });
        assertTrue(shadowOf(first).isReleased());
        assertNotSame(first, capturer.camera);
        assertEquals(2, log.stream().filter("opening:1"::equals).count());
    }

    /**
     * Frame callbacks return 0 and are not logged. Every other callback adds a tagged line that
     * the tests match as an exact string.
     */
    private class Recorder implements IVideoCapturer.VideoCapturerObserver, CameraCapturerBase.CameraEvents,
            CameraCapturerBase.CapturerListener {
        public int onByteBufferFrameCaptured(byte[] d, int len, int w, int h, int rot, int fps, int f, long ts, boolean front) {
            return 0;
        }

        public int onTextureFrameCaptured(int w, int h, int id, float[] m, int rot, int fps, long ts, boolean front) {
            return 0;
        }

        public void onCapturerStarted(boolean ok) {
            log.add("started:" + ok);
        }

        public void onCapturerStopped() {
            log.add("stopped");
        }

        public void onStarted() {
            log.add("first frame");
        }

        public void onCameraError(String message) {
            log.add("error:" + message);
        }

        public void onStopped() {
            log.add("closed");
        }

        public void onCameraFrozen(String message) {
            log.add("freeze");
        }

        public void onCameraOpening(String message) {
            log.add("opening:" + message);
        }

        public void onError(String message) {
            log.add("switch error:" + message);
        }

        public void onStateChanged(boolean front) {
            log.add("switched:" + front);
        }
    }
}
