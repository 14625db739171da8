/*
 * Runs three stages against a Robolectric application context. First an RtcEngineImpl over a
 * NetEngine joins a channel, and the test polls the shared EngineState and the net engine's fields
 * to see which calls reached it. Then CompatManager is pointed at a document served by
 * ConfigServer; the test waits for a file in the nrtc_config folder, loads it and maps the
 * video.decoder entry to a codec type. Last, for protocols 0 to 2, an AppCapturer feeds frames to
 * a VideoSender whose LoopbackSession passes each packet straight to a VideoReceiver, and the
 * receiver's statistics are printed.
 */
package com.netease.nrtc;

import android.content.Context;
import android.os.SystemClock;

import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.engine.impl.EngineSession;
import com.netease.nrtc.engine.impl.EngineState;
import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.server.ConfigServer;
import com.netease.nrtc.video.FrameRecord;
import com.netease.nrtc.video.codec.CodecTypes;
import com.netease.nrtc.video.common.SenderListener;
import com.netease.nrtc.video.core.ReceiverCallback;
import com.netease.nrtc.video.core.ReceiverStats;
import com.netease.nrtc.video.receiver.VideoReceiver;
import com.netease.nrtc.video.receiver.VideoSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

/**
 * The NRTC SDK as an engine drives it: the engine's network tasks before, during and after a session, device compatibility
 * config from the config server replacement, then a custom capturer's frames through the video sender, packed, handed by the
 * session to a video receiver, decoded and rendered.
 */
@RunWith(RobolectricTestRunner.class)
public class NrtcExample {
    /**
     * The one channel id used throughout: for the join, for the sender's channel and for each
     * receiver.
     */
    private static final long CHANNEL = 1001L;

    /** A capturer the app feeds itself: I420 frames of a flat grey. */
    static final class AppCapturer extends IVideoCapturer {
        @Override
        public void onStart() {
            getObserver().onCapturerStarted(true);
        }

        /**
         * Builds one I420 frame: a full-size luma plane plus two quarter-size chroma planes,
         * width*height*3/2 bytes. For 320x240 that is 76800 + 2*19200 = 115200 bytes. Returns
         * whatever the observer returns for the frame.
         */
        int capture(int width, int height) {
            byte[] frame = new byte[width * height * 3 / 2];
            Arrays.fill(frame, (byte) 0x80);
            return getObserver().onByteBufferFrameCaptured(frame, frame.length, width, height, 0, 15, 1, SystemClock.elapsedRealtime(), false);
        }
    }

    /** The session the sender sends through: the packed frames go straight to the remote user's receiver. */
    static final class LoopbackSession extends EngineSession {
        /**
         * The test sets this before the sender is created, and send dereferences it for every
         * packet.
         */
        VideoReceiver receiver;
        /**
         * Starts at 0 for each session, is passed as onFrame's first argument and is incremented
         * after each packet.
         */
        int sequence;

        LoopbackSession() {
            super(new NetEngine());
        }

        @Override
        public int send(byte[] data, int len, int flags) {
            System.out.println("session.send: " + len + " bytes, flags " + flags);
            // Only the first len bytes are valid, so only they are copied out; the receiver gets
            // its own array, separate from the one the sender passed.
            receiver.onFrame(sequence++, Arrays.copyOf(data, len), len);
            return 0;
        }
    }

    /**
     * Builds a dynamic proxy for any interface that prints each call as name.method[args]. Boolean
     * methods get true and every other method gets null, so an interface method returning another
     * primitive, such as int, would throw NullPointerException on unboxing.
     */
    private static <T> T printing(Class<T> type, String name) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            System.out.println(name + "." + method.getName() + Arrays.toString(args));
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }));
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        System.out.println("== engine network tasks");
        NetEngine net = new NetEngine();
        // net is kept so its fields can be read back after the engine calls it.
        RtcEngineImpl engine = new RtcEngineImpl(app, net);
        engine.sendRequest(1); // before the join: nothing reaches the net engine
        engine.join(CHANNEL, "token-9", 501L, "app-key-9", 1, IRtcEngine.versionName(), "{}");
        // The join is awaited by polling every 50 ms, at most 100 times (about 5 s), until
        // EngineState.sessionId matches the channel.
        for (int i = 0; i < 100 && EngineState.sessionId != CHANNEL; i++) {
            Thread.sleep(50);
        }
        System.out.println("before the join the net engine was asked: " + Arrays.toString(net.request)
                + "; joined session " + EngineState.sessionId + ", app key " + EngineState.appKey);
        engine.resetAudioJitter(1200L);
        engine.resetVideoJitter(1300L);
        engine.sendRequest(2);
        // The same bounded wait, this time until the request has landed in net.request; the two
        // jitter resets were issued before it.
        for (int i = 0; i < 100 && net.request == null; i++) {
            Thread.sleep(50);
        }
        System.out.println("net engine asked: audio jitter reset " + net.audioJitterReset + ", video jitter reset "
                + net.videoJitter.resetTimestamp + "/" + net.videoJitter.flushTimestamp + ", request " + Arrays.toString(net.request));
        engine.leave();

        System.out.println("== device compatibility config from the config server");
        ConfigServer.setDocument("{\"default\":{\"common\":{\"video.decoder\":\"openh264\"}}}");
        // Returns the URL that CompatManager.init is given below.
        String url = ConfigServer.start(0);
        CompatManager.init(app, url);
        File dir = app.getExternalFilesDir("nrtc_config");
        // dir.list() returns null while the folder does not exist, and Arrays.toString(null)
        // yields "null". The loop therefore keeps waiting until a name containing "official_"
        // appears or the 5 s run out.
        for (int i = 0; i < 100 && !Arrays.toString(dir.list()).contains("official_"); i++) {
            Thread.sleep(50);
        }
        CompatManager.load(false, 0);
        // The served document sets video.decoder to "openh264" under default/common; the value
        // read here is then mapped to a codec type by name.
        String decoder = CompatManager.getObject(ConfigKeys.videoDecoder);
        System.out.println("server " + url + " asked with " + ConfigServer.lastQuery());
        System.out.println("video.decoder = " + decoder + " (codec type " + CodecTypes.fromName(decoder) + ")");

        // Three runs, protocols 0, 1 and 2, each with a fresh session, receiver, sender and
        // capturer.
        for (int protocol = 0; protocol <= 2; protocol++) {
            System.out.println("== protocol " + protocol + ": capture -> send -> receive");
            LoopbackSession session = new LoopbackSession();
            // The receiver is wired into the session before the sender exists, since send()
            // forwards every packet to it. Its frame records come from a pool of 16.
            session.receiver = new VideoReceiver(app, null, new ObjectPool<FrameRecord>(16, size -> new FrameRecord()),
                    printing(ReceiverCallback.class, "receiver"), CHANNEL, protocol);
            session.receiver.setReceiving(true);
            session.receiver.setRendering(true);

            VideoSender sender = VideoSender.create(app, session, printing(SenderListener.class, "sender"));
            sender.setProtocolVersion(protocol);
            sender.setChannelIdValue(CHANNEL);
            sender.attachChannel(CHANNEL);
            sender.setCaptureOrientation(90);
            AppCapturer capturer = new AppCapturer();
            System.out.println("setCapturer -> " + sender.setCapturer(capturer));
            sender.startCapture(false, 320, 240, 15);
            sender.enableSending(true);
            for (int i = 0; i < 5; i++) {
                // The Robolectric clock moves 66 ms before each frame, so each frame's
                // SystemClock.elapsedRealtime timestamp is 66 ms after the previous one.
                ShadowSystemClock.advanceBy(Duration.ofMillis(66));
                System.out.println("capture frame " + i + " -> " + capturer.capture(320, 240));
                sender.attachChannel(CHANNEL); // a round trip on the send thread: the frame has been handled
            }
            // round trips on the receiver's worker: the frames and what they posted have been handled
            session.receiver.setPlaybackTime(SystemClock.elapsedRealtime());
            session.receiver.setPlaybackTime(SystemClock.elapsedRealtime());

            ReceiverStats stats = session.receiver.getStatistics();
            System.out.println("receiver stats: received " + stats.receivedFrames + ", rendered " + stats.renderedFrames
                    + ", size " + stats.width + "x" + stats.height + ", hardware codec " + session.receiver.isHardwareCodec());
            // Both are disposed in every run, so the next protocol starts from new objects.
            sender.dispose();
            session.receiver.dispose();
        }

        // Clears the compat config and stops the server once all three runs are done.
        CompatManager.clear();
        ConfigServer.stop();
    }
}
