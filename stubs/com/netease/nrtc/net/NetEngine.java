// Stand-in for the NRTC native network engine (no native library exists here).
// It keeps what it was asked so the engine tasks and the video send path can run.
package com.netease.nrtc.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetEngine {
    public final Object jitterLock = new Object();
    public final VideoJitter videoJitter = new VideoJitter();

    public long audioJitterReset = -1;
    public Object[] request;
    public final List<byte[]> videoFrames = new ArrayList<>();
    public int videoFlags;

    public void resetAudioJitter(long timestamp) {
        audioJitterReset = timestamp;
    }

    public void sendRequest(long sessionId, int mode, int netType, String token, long roomId,
                            String appKey, int clientType, String version, String extras) {
        request = new Object[]{sessionId, mode, netType, token, roomId, appKey, clientType, version, extras};
    }

    public synchronized int sendVideo(byte[] data, int len, int flags) {
        videoFrames.add(Arrays.copyOf(data, len));
        videoFlags = flags;
        return 0;
    }

    public static class VideoJitter {
        public long resetTimestamp = -1;
        public long flushTimestamp = -1;

        public void reset(long timestamp) {
            resetTimestamp = timestamp;
        }

        public void flush(long timestamp) {
            flushTimestamp = timestamp;
        }
    }
}
