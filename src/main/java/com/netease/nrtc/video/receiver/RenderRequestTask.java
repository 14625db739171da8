/*
 * Runnable bound to one VideoReceiver; running it reads and changes nothing, so it may be posted
 * any number of times.
 */
package com.netease.nrtc.video.receiver;

final class RenderRequestTask implements Runnable {
    private final VideoReceiver receiver;

    @Override
    public final void run() {
        // native 渲染器重绘上一帧; VideoNative 的替身没有这个调用, 这里什么也不做
    }

    RenderRequestTask(VideoReceiver receiver) {
        this.receiver = receiver;
    }
}
