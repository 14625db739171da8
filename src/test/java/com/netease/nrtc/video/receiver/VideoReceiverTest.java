/*
 * Feeds VideoReceiver with frames packed by a real VideoSender through VideoSenderFixture, then
 * checks decoding, rendering, statistics and callbacks for session 42. The ReceiverCallback proxy
 * logs each call with its arguments. Its onFirstFrameReady can block on firstFrameGate, which lets
 * a test hold the receiver while frames pile up. sent() produces packed frames for protocol 0, 1
 * or 2, receiver() builds a receiver that is both receiving and rendering, and feed() delivers
 * frames with sequence numbers equal to their list index. One test parses the packed header bytes
 * directly and also runs FrameUnpacker on them.
 */
package com.netease.nrtc.video.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.video.FrameRecord;
import com.netease.nrtc.video.codec.VideoHardwareDecoderHelper;
import com.netease.nrtc.video.common.CodecHelper;
import com.netease.nrtc.video.core.ReceiverCallback;
import com.netease.nrtc.video.core.ReceiverStats;
import com.netease.nrtc.video.packet.frame.FrameUnpacker;
import com.netease.nrtc.video.render.IVideoRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoReceiverTest {
    private static final long SID = 42L;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final ObjectPool<FrameRecord> pool = new ObjectPool<>(64, size -> new FrameRecord());
    private final CountDownLatch firstFrameTaken = new CountDownLatch(1);
    /**
     * The gate starts open (count 0), so the callback does not block; the flush test swaps in a
     * closed latch before it builds its receiver.
     */
    private CountDownLatch firstFrameGate = new CountDownLatch(0);
    private final ReceiverCallback callback = (ReceiverCallback) Proxy.newProxyInstance(ReceiverCallback.class.getClassLoader(),
            new Class<?>[]{ReceiverCallback.class}, (proxy, method, args) -> {
                events.add(method.getName() + Arrays.toString(args));
                if (method.getName().equals("onFirstFrameReady")) {
                    firstFrameTaken.countDown();
                    // While the gate is closed, the thread making this callback stays here until
                    // the test counts the gate down.
                    firstFrameGate.await();
                }
                return null;
            });

    static final class Renderer implements IVideoRender {
        long session;
        boolean initialized, released;

        public boolean isAttachedToSession() { return session != 0; }
        public boolean attachToSession(long id) { session = id; return true; }
        public long getAttachedSession() { return session; }
        public boolean isExternalRender() { return true; }
        public boolean initialize() { return initialized = true; }
        public void release() { released = true; }
    }

    /** What the sender packs for the protocol from 640x480 captures turned by 90 (the first is a key frame). */
    private static List<byte[]> sent(int protocol, int frames) {
        // frames + 2 captures are fed in; the assertion below shows the sender puts out exactly
        // frames packed frames from them.
        VideoSenderFixture f = new VideoSenderFixture(protocol);
        f.sender.setCaptureOrientation(90);
        for (int i = 0; i < frames + 2; i++) {
            f.frame(640, 480);
        }
        f.sender.dispose();
        assertEquals(frames, f.net.videoFrames.size());
        return f.net.videoFrames;
    }

    private VideoReceiver receiver(int protocol) {
        VideoReceiver r = new VideoReceiver(RuntimeEnvironment.getApplication(), null, pool, callback, SID, protocol);
        r.setReceiving(true);
        r.setRendering(true);
        return r;
    }

    private static void feed(VideoReceiver r, List<byte[]> frames) {
        for (int i = 0; i < frames.size(); i++) {
            r.onFrame(i, frames.get(i), frames.get(i).length);
        }
    }

    /** Waits until the worker has done what was posted before, and what that posted. */
    private static void sync(VideoReceiver r) {
        assertTrue(r.setPlaybackTime(1000L));
        assertTrue(r.setPlaybackTime(1000L));
    }

    @Test
    public void sentFramesAreDecodedRenderedAndReported() throws Exception {
        List<byte[]> frames = sent(2, 3);
        VideoReceiver r = receiver(2);
        Renderer view = new Renderer();
        // setupRenderer must attach the view to session 42 and initialize it.
        assertTrue(r.setupRenderer(view, false, 0));
        assertEquals(SID, view.session);
        assertTrue(view.initialized);
        // a hardware H.264 decoder, preferred: registered on the first key frame
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.decoder").setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setColorFormats(new int[]{21})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // The flag is global, so the test resets it to false and clears the codec list at its end.
        CodecHelper.preferHardwareDecoder.set(true);
        assertFalse(r.isHardwareCodec());
        feed(r, frames);
        sync(r);
        assertTrue(r.isHardwareCodec());
        assertTrue(events.contains("onFirstFrameReady[42]"));
        // The 640x480 capture turned by 90 degrees is reported as 480x640 with rotation 90.
        assertTrue(events.contains("onVideoSizeChanged[42, 480, 640, 90]"));
        ReceiverStats s = r.getStatistics();
        assertEquals(3, s.receivedFrames);
        assertEquals(3, s.renderedFrames);
        assertEquals(480, s.width);
        assertEquals(640, s.height);

        Renderer other = new Renderer();
        // Installing a second renderer must release the first.
        assertTrue(r.setupRenderer(other, true, 1));
        assertTrue(view.released);
        // 30 s without frames stop the worker
        assertTrue(r.requestRender());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // Polls every 10 ms, for up to about 2 s, until requestRender returns false after the 31 s
        // gap without frames.
        for (int i = 0; i < 200 && r.requestRender(); i++) {
            Thread.sleep(10);
        }
        assertFalse(r.requestRender());

        r.dispose();
        assertTrue(other.released);
        assertFalse(r.isReceiving());
        // After dispose, incoming frames are ignored, so receivedFrames stays at 3.
        feed(r, frames);
        assertEquals(3, r.getStatistics().receivedFrames);
        CodecHelper.preferHardwareDecoder.set(false);
        ShadowMediaCodecList.reset();
        // Support is checked again against the reset codec list, after the registered hardware
        // decoder was removed.
        VideoHardwareDecoderHelper.checkSupport();
    }

    @Test
    public void eachLayoutIsPackedAndUnpacked() {
        // The payload is 5 bytes (00 00 00 01 65) followed by the 460800-byte frame filled with 7,
        // giving 460805.
        int payload = 5 + 640 * 480 * 3 / 2;
        FrameUnpacker unpacker = new FrameUnpacker();
        for (int p = 0; p <= 2; p++) {
            List<byte[]> frames = sent(p, 2);
            byte[] key = frames.get(0);
            // Protocol 0's header is 4+8+4+4 = 20 bytes (length, time, width, height). Protocols 1
            // and 2 use 4+8+2+2+4+4 = 24 bytes (header size, time, short sizes, four single bytes,
            // flags).
            int header = p == 0 ? 20 : 24;
            // the key frame, captured one frame (34 ms) before the last; rotated by 90 degrees, so the codec runs at 480x640
            ByteBuffer b = ByteBuffer.wrap(key);
            assertEquals(header + payload, key.length);
            // A protocol 0 header starts with the payload length; the others start with the header
            // size.
            assertEquals(p == 0 ? payload : header, b.getInt());
            assertEquals(SystemClock.elapsedRealtime() - 34, b.getLong());
            if (p == 0) {
                assertEquals(480, b.getInt());
                assertEquals(640, b.getInt());
            } else {
                assertEquals(480, b.getShort());
                assertEquals(640, b.getShort());
                assertEquals(1, b.get()); // gop index
                assertEquals(1, b.get()); // key frame
                assertEquals(0, b.get()); // layer
                assertEquals(p == 2 ? 1 : 0, b.get()); // rotation code (90 degrees) in protocol 2
                assertEquals(0, b.getInt()); // flags
            }

            FrameRecord rec = new FrameRecord();
            // Cut-off input returns -1: 19 bytes is one short of the V0 header, and 24 bytes is a
            // V1 header with no payload.
            assertEquals(-1, p == 0 ? unpacker.unpackV0(key, 19, rec) : unpacker.unpackV1(key, 24, rec));
            int len = p == 0 ? unpacker.unpackV0(key, key.length, rec)
                    : p == 1 ? unpacker.unpackV1(key, key.length, rec) : unpacker.unpackV2(key, key.length, rec);
            assertEquals(payload, len);
            assertEquals(len, rec.dataLen);
            assertEquals(480, rec.width);
            assertEquals(640, rec.height);
            // The V0 header carries neither frame type nor gop index, so both stay 0 on the
            // record.
            assertEquals(p == 0 ? 0 : 1, rec.frameType);
            assertEquals(p == 0 ? 0 : 1, rec.gopIndex);
            // Only protocol 2 carries a rotation code, so 90 comes back there and 0 otherwise.
            assertEquals(p == 2 ? 90 : 0, rec.rotation);
            assertEquals(Arrays.toString(new byte[]{0, 0, 0, 1, 0x65, 7}), Arrays.toString(Arrays.copyOf(rec.data, 6)));

            // through the receiver (protocol 2 in sentFramesAreDecodedRenderedAndReported); V0 takes the key frame from the NAL header
            if (p < 2) {
                VideoReceiver r = receiver(p);
                feed(r, frames);
                sync(r);
                assertEquals(2, r.getStatistics().renderedFrames);
                // The event is removed so that the next protocol's check cannot match this one;
                // with no rotation in the header it reports 0.
                assertTrue(events.remove("onVideoSizeChanged[42, 480, 640, 0]"));
                r.dispose();
            }
        }
    }

    @Test
    public void frameRateIsReported() {
        // Eleven frames spaced 100 ms apart on the shadow clock give a rate of 10 per second.
        List<byte[]> frames = sent(2, 11);
        VideoReceiver r = receiver(2);
        for (int i = 0; i < frames.size(); i++) {
            r.onFrame(i, frames.get(i), frames.get(i).length);
            // Syncing after each frame makes the receiver handle it before the clock moves on, so
            // each frame is seen at its own time.
            sync(r);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        assertEquals(10, r.getStatistics().frameRate);
        assertTrue(events.contains("onFrameRate[42, 10]"));
        r.dispose();
    }

    @Test
    public void fullQueueIsFlushedAndRefusedFramesAreDropped() throws Exception {
        List<byte[]> frames = sent(1, 2);
        byte[] key = frames.get(0);
        byte[] delta = frames.get(1);
        // With the gate closed, the receiver blocks in onFirstFrameReady after the first key
        // frame, so the frames that follow queue up.
        firstFrameGate = new CountDownLatch(1);
        VideoReceiver r = receiver(1);
        // A delta frame before any key frame is dropped at once, and its drop is the first event
        // logged.
        r.onFrame(0, delta, delta.length);
        assertEquals("onFrameDropped[42]", events.get(0));
        r.onFrame(1, key, key.length);
        assertTrue(firstFrameTaken.await(5, TimeUnit.SECONDS));
        int seq = 2;
        // Key frames keep coming until the receiver reports a flush, with a cap at sequence 100.
        while (!events.contains("onFrameQueueFlushed[42]") && seq < 100) {
            r.onFrame(seq++, key, key.length);
        }
        // The final seq of 33 means sequences 2 to 32, 31 key frames, were sent before the flush
        // was reported.
        assertEquals(2 + 30 + 1, seq);
        // after a flush only a key frame is taken
        r.onFrame(seq, delta, delta.length);
        // After the flush, the delta frame is refused, which makes the second drop.
        assertEquals(2, Collections.frequency(events, "onFrameDropped[42]"));
        firstFrameGate.countDown();
        sync(r);
        ReceiverStats s = r.getStatistics();
        assertEquals(31, s.receivedFrames);
        // Only the frame held at the gate is rendered; none of the flushed frames are.
        assertEquals(1, s.renderedFrames);
        r.dispose();
    }

    @Test
    public void olderSequencesAreDropped() {
        byte[] key = sent(2, 1).get(0);
        VideoReceiver r = receiver(2);
        // Sequence 2 arrives after 3, so it is older than the last one taken; 4 frames are
        // received but only 3 rendered.
        for (int seq : new int[]{1, 3, 2, 4}) {
            r.onFrame(seq, key, key.length);
        }
        sync(r);
        ReceiverStats s = r.getStatistics();
        assertEquals(4, s.receivedFrames);
        assertEquals(3, s.renderedFrames);
        r.dispose();
    }
}
