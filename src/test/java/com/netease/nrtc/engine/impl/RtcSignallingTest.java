/*
 * Tests RtcSignalling with two in-process peers wired to each other. A peer's outgoing data passes
 * through its listener's onCommand, which records it and hands it to the other peer's
 * RtcSignalling. Sync commands carry serials and are acked. A change is reported only when the
 * state actually changes and the serial is newer than the last one seen. Unacked commands are
 * resent a fixed number of times, and pendingPackets empties once each is acked or given up.
 */
package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.engine.impl.RtcSignalling.ChannelState;
import com.netease.nrtc.engine.impl.RtcSignalling.SignallingCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RtcSignallingTest {

    /** One side of a session: what it sends goes to the other side's onCommand, as the net engine carries it. */
    static final class Peer implements RtcSignalling.SignallingListener {
        final long uid;
        final RtcSignalling signalling = new RtcSignalling(this);
        /**
         * Every packet this peer's signalling emits, commands, acks and resends alike, so its size
         * counts sends.
         */
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        Peer other;

        Peer(long uid) {
            this.uid = uid;
            // Started at construction, so every peer can send and receive at once.
            signalling.start();
        }

        public void onCommand(String data, long userId) {
            sent.add(data);
            // An unpaired peer records its packets but delivers none, so nothing it sends is ever
            // acked.
            if (other != null) other.signalling.onCommand(data, uid);
        }
        public void onKeyFrameRequested(long userId) { events.add("keyframe " + userId); }
        public void onMuteChanged(long userId, boolean mute) { events.add("mute " + userId + " " + mute); }
        public void onCameraChanged(long userId, boolean camera) { events.add("camera " + userId + " " + camera); }
        public void onModeChanged(long userId, int mode) { events.add("mode " + userId + " " + mode); }

        void send(SignallingCommand command, ChannelState state) {
            List<Long> targets = new ArrayList<>();
            // Targets the paired peer's uid, or 2 when there is no peer.
            targets.add(other == null ? 2L : other.uid);
            // send returns 0 on success.
            assertEquals(0, signalling.send(command, state, targets));
        }

        String next() throws InterruptedException {
            // Waits up to 3 s for a reported event and returns null if none came.
            return events.poll(3, TimeUnit.SECONDS);
        }
    }

    static Peer[] pair() {
        Peer a = new Peer(1), b = new Peer(2);
        a.other = b;
        b.other = a;
        return new Peer[]{a, b};
    }

    @Test
    public void peersSyncMuteCameraAndModeOncePerChange() throws Exception {
        Peer[] p = pair();
        p[0].send(SignallingCommand.SYNC_AUDIO_MUTE, new ChannelState(true, false, 1));
        p[0].send(SignallingCommand.SYNC_VIDEO_CAMERA, new ChannelState(true, true, 1));
        p[0].send(SignallingCommand.SYNC_MODE, new ChannelState(true, true, 2));
        // A second mute with the same value true is still sent and acked, but peer 2 does not
        // report it again.
        p[0].send(SignallingCommand.SYNC_AUDIO_MUTE, new ChannelState(true, true, 2));
        p[1].send(SignallingCommand.SYNC_AUDIO_MUTE, new ChannelState(true, false, 1));
        assertEquals("mute 1 true", p[1].next());
        assertEquals("camera 1 true", p[1].next());
        assertEquals("mode 1 2", p[1].next());
        assertEquals("mute 2 true", p[0].next());
        // acks stop the resends: after the retry timeout nothing more was sent or reported
        Thread.sleep(800);
        assertNull(p[1].events.poll());
        // Peer 1 sent its four commands and one ack; peer 2 sent four acks and its one command.
        assertEquals(5, p[0].sent.size()); // 4 commands and 1 ack
        assertEquals(5, p[1].sent.size()); // 4 acks and 1 command
        // Every command was acked, so none remains pending for resending.
        assertTrue(p[0].signalling.pendingPackets.isEmpty());
    }

    @Test
    public void oldSerialsAreIgnored() throws Exception {
        Peer b = new Peer(2);
        b.signalling.onCommand("{\"c\":2,\"v\":{\"serial\":5,\"mute\":true}}", 9);
        // Serial 3 is older than 5, so this mute change is not reported, though the count below
        // shows it is still acked.
        b.signalling.onCommand("{\"c\":2,\"v\":{\"serial\":3,\"mute\":false}}", 9);
        b.signalling.onCommand("{\"c\":4,\"v\":{\"serial\":7,\"mode\":1}}", 9);
        // This one is neither reported nor acked.
        b.signalling.onCommand("{\"c\":2,\"v\":{\"serial\":8}}", 9); // no "mute": dropped
        assertEquals("mute 9 true", b.next());
        assertEquals("mode 9 1", b.next());
        assertNull(b.events.poll(300, TimeUnit.MILLISECONDS));
        // Acks went out for serials 5, 3 and 7.
        assertEquals(3, b.sent.size()); // each well-formed command is still acked
    }

    @Test
    public void unackedCommandIsResentUntilRetriesRunOut() throws Exception {
        Peer a = new Peer(1);
        // No peer means no ack: the command is sent once and then resent mRetry times before it is
        // dropped. The loop gives that up to 6 s.
        a.send(SignallingCommand.SYNC_AUDIO_MUTE, new ChannelState(true, false, 1));
        long deadline = System.currentTimeMillis() + 6000;
        Thread.sleep(500);
        while (!a.signalling.pendingPackets.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(a.signalling.pendingPackets.isEmpty());
        // For example, with mRetry of 3 the peer would record 4 sends.
        assertEquals(1 + SignallingCommand.SYNC_AUDIO_MUTE.mRetry, a.sent.size());
    }

    @Test
    public void keyFrameRequestReachesPeer() throws Exception {
        Peer[] p = pair();
        p[1].signalling.shutdown();
        // Start after shutdown makes the peer receive and report commands again.
        p[1].signalling.start(); // a restarted peer reports again
        p[0].send(SignallingCommand.REQ_VIDEO_KEY_FRAME, null);
        assertEquals("keyframe 1", p[1].next());
        // A key frame request is reported without an ack.
        assertTrue(p[1].sent.isEmpty()); // not acked
    }
}
