/*
 * Drives a real VideoSender for the receiver tests. The constructor builds a listener proxy that
 * records method names, puts an EngineSession over the NetEngine, sets the protocol and channel 7,
 * starts capture at 640x480 and 30 fps, and enables sending. frame() pushes synthetic frames
 * through the Capturer into the observer the sender registered, and the packed output collects in
 * net.videoFrames. last() wraps the newest frame, so at least one must have been sent.
 */
package com.netease.nrtc.video.receiver;

import android.os.SystemClock;

import com.netease.nrtc.engine.impl.EngineSession;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.common.SenderListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A sender started as the engine starts it, fed by a custom capturer; the net engine stand-in keeps what is sent. */
final class VideoSenderFixture {
    static final long CHANNEL = 7L;
    final NetEngine net = new NetEngine();
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final Capturer capturer = new Capturer();
    final VideoSender sender;

    static final class Capturer extends IVideoCapturer {
        @Override
        public void onStart() {
            // The observer is told that starting succeeded as soon as the sender starts the
            // capturer.
            getObserver().onCapturerStarted(true);
        }

        boolean observed() {
            return getObserver() != null;
        }

        int frame(byte[] data, int length, int width, int height, int rotation, int fps, int format) {
            // The timestamp is taken from elapsedRealtime, which the shadow clock controls, so
            // packed timestamps step by exactly the advance made in frame().
            return getObserver().onByteBufferFrameCaptured(data, length, width, height, rotation, fps, format, SystemClock.elapsedRealtime(), false);
        }
    }

    VideoSenderFixture(int protocol) {
        SenderListener listener = (SenderListener) Proxy.newProxyInstance(SenderListener.class.getClassLoader(), new Class<?>[]{SenderListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName());
                    // Boolean listener methods answer true; all others return null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        sender = VideoSender.create(RuntimeEnvironment.getApplication(), new EngineSession(net), listener);
        sender.setProtocolVersion(protocol);
        sender.setChannelIdValue(CHANNEL);
        sender.attachChannel(CHANNEL);
        sender.setCapturer(capturer);
        sender.startCapture(false, 640, 480, 30);
        sender.enableSending(true);
    }

    /** Delivers a 30 fps I420 frame 34 ms after the last one and waits until the send thread has handled it. */
    int frame(int width, int height) {
        // The clock moves 34 ms before each frame; this is the 34 ms gap VideoReceiverTest
        // subtracts when it checks the key frame's timestamp.
        ShadowSystemClock.advanceBy(Duration.ofMillis(34));
        byte[] data = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(data, (byte) 7);
        int result = capturer.frame(data, data.length, width, height, 0, 30, 1);
        sender.attachChannel(CHANNEL);
        return result;
    }

    ByteBuffer last() {
        // If nothing has been sent yet, get(-1) throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(net.videoFrames.get(net.videoFrames.size() - 1));
    }
}
