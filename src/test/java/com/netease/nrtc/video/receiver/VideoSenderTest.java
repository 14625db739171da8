/*
 * Runs one frame path end to end: four frames are encoded, packed and sent, then QoS scaling,
 * pausing and frame skipping are checked, and disposal stops capture.
 */
package com.netease.nrtc.video.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(0, f.net.videoFlags);
        // Byte 28 is the H.264 NAL header, after the 24-byte packet header and the 4-byte start
        // code; 0x41 marks a non-key frame.
        assertEquals(0x41, f.last().get(28));
        assertEquals(30, f.sender.getEncodeSize().fps);
        assertTrue(f.events.contains("onCaptureStateChanged"));
        assertTrue(f.events.contains("onFirstFrameAvailable"));
        assertTrue(f.events.contains("onCodecChanged"));

        // QoS: half scale re-registers the codec at 320x240
        f.sender.updateEncoderProfile(300000, 30, 0.5F);
        f.frame(640, 480);
        // The 0.5 scale gives 0.5 x 640 = 320 wide.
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
        // Four frames at one in two add two packets.
        assertEquals(sent + 2, f.net.videoFrames.size());

        f.sender.dispose();
        assertFalse(f.sender.isCapturing());
        // Dispose stops capture and leaves the capturer unobserved.
        assertFalse(f.capturer.observed());
    }
}
