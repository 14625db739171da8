package com.netease.nrtc.video.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class VideoSenderTest {

    @Test
    public void capturedFramesAreEncodedPackedAndSent() {
        VideoSenderFixture f = new VideoSenderFixture(2);
        for (int i = 0; i < 4; i++) {
            assertEquals(0, f.frame(640, 480));
        }
        // the first two frames only warm up the encoder
        assertEquals(2, f.net.videoFrames.size());
        ByteBuffer first = ByteBuffer.wrap(f.net.videoFrames.get(0));
        assertEquals(24, first.getInt());
        first.getLong();
        assertEquals(640, first.getShort());
        assertEquals(480, first.getShort());
        assertEquals(1, first.get(17));
        assertEquals(0x65, first.get(28));
        assertEquals(7, first.get(29));
        assertEquals(0, f.net.videoFlags);
        assertEquals(0x41, f.last().get(28));
        assertTrue(f.events.contains("onCaptureStateChanged"));
        assertTrue(f.events.contains("onFirstFrameAvailable"));
        assertTrue(f.events.contains("onCodecChanged"));

        // QoS: half scale re-registers the codec at 320x240
        f.sender.updateEncoderProfile(300000, 30, 0.5F);
        f.frame(640, 480);
        assertEquals(320, f.last().getShort(12));
        assertEquals(2, f.net.videoFlags);
        // encoding paused, then every 2nd frame
        f.sender.setEncoderQos(1, 1);
        int sent = f.net.videoFrames.size();
        f.frame(640, 480);
        assertEquals(sent, f.net.videoFrames.size());
        f.sender.setEncoderQos(0, 1);
        f.sender.setEncoderQos(1, 2);
        for (int i = 0; i < 4; i++) {
            f.frame(640, 480);
        }
        assertEquals(sent + 2, f.net.videoFrames.size());

        f.sender.dispose();
        assertFalse(f.sender.isCapturing());
        assertFalse(f.capturer.observed());
    }
}
