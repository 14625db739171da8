/*
 * Stores whichever thread runs it in the sender's threadChecker, so posting it to a thread makes
 * that thread the one recorded.
 */
package com.netease.nrtc.video.receiver;

final class InitTask implements Runnable {
    private final VideoSender sender;

    @Override
    public final void run() {
        this.sender.threadChecker.thread = Thread.currentThread();
    }

    InitTask(VideoSender sender) {
        this.sender = sender;
    }
}
