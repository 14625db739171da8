/*
 * Sets up a VideoReceiver on the thread that runs it. It records that thread for the receiver's
 * thread checker, binds the native video to the session id and a new frame listener, attaches or
 * detaches the native renderer under rendererLock, and then passes the playback time under
 * positionLock.
 */
package com.netease.nrtc.video.receiver;

import com.netease.nrtc.video.FrameListener;
import com.netease.nrtc.video.render.NativeVideoRenderer;

final class ReceiverStarter implements Runnable {
    private final VideoReceiver  receiver;

    @Override
    public final void run() {
        // This stores the running thread in the receiver's thread checker.
        receiver.threadChecker.thread = Thread.currentThread();
        receiver.nativeVideo.setSessionId(receiver.getSessionId());
        receiver.nativeVideo.setFrameListener(new FrameListener(receiver.context, receiver.getSessionId(), receiver));
        synchronized(receiver.rendererLock) {
            if(receiver.renderer != null) {
                receiver.nativeRenderer = new NativeVideoRenderer(receiver.renderer);
                receiver.nativeVideo.setRenderer(receiver.nativeRenderer.nativeHandle);
            } else {
                receiver.nativeVideo.setRenderer(0L);
                if(receiver.nativeRenderer != null) {
                    receiver.nativeRenderer.dispose();
                    receiver.nativeRenderer = null;
                }
            }
        }

        // playbackTime is read under positionLock so its value is taken consistently with other
        // holders of that lock.
        synchronized(receiver.positionLock) {
            receiver.nativeVideo.setPlaybackTime(receiver.playbackTime);
        }
    }

    ReceiverStarter(VideoReceiver  receiver) {
        this.receiver = receiver;
    }
}
