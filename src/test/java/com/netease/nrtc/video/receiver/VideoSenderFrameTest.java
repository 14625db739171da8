/*
 * Checks how the video sender treats raw captured frames: error codes for bad input, fixed crop
 * ratios that shrink the sent frame and re-register the codec, filtered frames sent at full size,
 * and frames dropped above the target rate. Each test uses a fresh fixture, reads the last sent
 * packet and the recorded events, then disposes the sender.
 */
package com.netease.nrtc.video.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoSenderFrameTest {

    @Test
    public void badFramesReturnTheirErrorCode() {
        VideoSenderFixture f = new VideoSenderFixture(2);
        VideoSenderFixture.Capturer c = f.capturer;
        byte[] vga = new byte[640 * 480 * 3 / 2];
        // Each bad call differs from the accepted call at the end in one argument; for example,
        // 640x482 needs 462720 bytes, but the buffer holds 460800.
        assertEquals(-1, c.frame(null, 10, 640, 480, 0, 30, 1));
        assertEquals(-2, c.frame(vga, vga.length, 640, 482, 0, 30, 1));
        assertEquals(-3, c.frame(vga, vga.length, 640, 480, 45, 30, 1));
        assertEquals(-4, c.frame(vga, vga.length, 640, 480, 0, 0, 1));
        byte[] rgba = new byte[640 * 480 * 4];
        assertEquals(-5, c.frame(rgba, rgba.length, 640, 480, 0, 30, 15));
        assertEquals(0, c.frame(vga, vga.length, 640, 480, 90, 30, 13));
        f.sender.dispose();
    }

    @Test
    public void cropRatiosCutTheFrameAndReregisterTheCodec() {
        VideoSenderFixture f = new VideoSenderFixture(2);
        f.frame(640, 480);
        f.frame(640, 480);
        // ratio, width, height: none, 16:9, 4:3, 3:2, 1:1, 16:10
        int[][] crops = {{0, 640, 480}, {1, 640, 360}, {2, 640, 480}, {3, 636, 424}, {4, 480, 480}, {5, 640, 400}};
        for (int[] crop : crops) {
            f.sender.setFixedCropRatio(crop[0]);
            f.frame(640, 480);
            // Width sits at byte 12 and height at byte 14. Capacity is 24 bytes before the
            // payload, plus 5 bytes of start code and NAL header, plus the frame; for example,
            // 16:9 gives 24 + 5 + 345600 = 345629.
            assertEquals(crop[1], f.last().getShort(12));
            assertEquals(crop[2], f.last().getShort(14));
            assertEquals(24 + 5 + crop[1] * crop[2] * 3 / 2, f.last().capacity());
        }
        f.sender.setFixedCropRatio(1);
        // On a 480x640 frame, 16:9 keeps the height and cuts the width to 640 x 9 / 16 = 360.
        f.frame(480, 640);
        assertEquals(360, f.last().getShort(12));
        assertEquals(640, f.last().getShort(14));
        // Seven is the first 640x480 plus the six size changes that follow: 640x360, 640x480,
        // 636x424, 480x480, 640x400 and 360x640. Ratio 0 keeps 640x480 and adds none.
        assertEquals(7, Collections.frequency(f.events, "onCodecChanged"));
        f.sender.dispose();
    }

    @Test
    public void filteredFramesAreSentAtTheirOwnSize() {
        VideoSenderFixture f = new VideoSenderFixture(2);
        f.sender.setFrameFilter(true);
        for (int i = 0; i < 3; i++) {
            f.frame(640, 480);
        }
        assertTrue(f.events.contains("onVideoFrameFilter"));
        assertEquals(24 + 5 + 640 * 480 * 3 / 2, f.last().capacity());
        f.sender.dispose();
    }

    @Test
    public void framesOverTheTargetFpsAreDropped() {
        VideoSenderFixture f = new VideoSenderFixture(2);
        f.sender.setVideoProfile(640, 480, 15);
        for (int i = 0; i < 60; i++) {
            f.frame(640, 480);
        }
        // 2 s at 29.4 fps in, about 15 out; the first two passed frames warm up the encoder
        int sent = f.net.videoFrames.size();
        assertTrue("sent " + sent, sent >= 28 && sent <= 31);
        assertTrue(Math.abs(f.sender.getOutputSize().fps - 15) <= 1);
        f.sender.dispose();
    }
}
