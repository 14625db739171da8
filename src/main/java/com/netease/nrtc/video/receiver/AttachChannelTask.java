/*
 * Callable that binds a VideoSender's native video to a channel. It sets the session id, then
 * installs a new FrameListener built from the sender's context, the same channel id and the
 * sender, and always answers true.
 */
package com.netease.nrtc.video.receiver;

import com.netease.nrtc.video.FrameListener;

import java.util.concurrent.Callable;

final class AttachChannelTask implements Callable<Boolean> {
    private final VideoSender sender;
    private final long channelId;

    @Override
    public final Boolean call() {
        sender.videoNative.setSessionId(this.channelId);
        sender.videoNative.setFrameListener(new FrameListener(sender.context, this.channelId, sender));
        return true;
    }

    AttachChannelTask(VideoSender sender, long channelId) {
        this.sender = sender;
        this.channelId = channelId;
    }
}
