/*
 * Callable that sets a fixed playback time on the receiver's nativeVideo and returns the result,
 * so the submitter can read it through a Future.
 */
package com.netease.nrtc.video.receiver;

import java.util.concurrent.Callable;

final class PlaybackTimeTask implements Callable<Boolean> {
    private final VideoReceiver receiver;
    private final long playbackTime;

    @Override
    public final Boolean call() {
        return this.receiver.nativeVideo.setPlaybackTime(this.playbackTime);
    }

    PlaybackTimeTask(VideoReceiver receiver, long playbackTime) {
        this.receiver = receiver;
        this.playbackTime = playbackTime;
    }
}
