/*
 * Bounded first-in first-out queue of received frames; every method locks on the queue, so calls
 * from different threads run one at a time. Until a key frame is accepted, other frames are
 * rejected. drain empties the queue and restores that wait, so the first frame accepted after a
 * flush is a key frame.
 */
package com.netease.nrtc.video;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * 接收帧队列: 网络线程放入, 工作线程取出.
 * 开始时以及清空之后, 在关键帧到来之前拒绝其他帧 (解码器只在关键帧上注册).
 */
public final class FrameQueue {
    private static final int MAX_FRAMES = 30;

    private final ArrayDeque<FrameRecord> frames = new ArrayDeque<>();
    private boolean waitingKeyFrame = true;

    /**
     * @return 0 已放入, -1 队列已满 (调用者清空队列), -2 拒绝此帧
     */
    public synchronized int push(FrameRecord record) {
        // Capacity is checked first, so when 30 frames are held even a key frame gets -1.
        if (frames.size() >= MAX_FRAMES) {
            return -1;
        }
        if (waitingKeyFrame && !record.keyFrame) {
            return -2;
        }
        waitingKeyFrame = false;
        frames.addLast(record);
        return 0;
    }

    public synchronized FrameRecord poll() {
        return frames.pollFirst();
    }

    public synchronized List<FrameRecord> drain() {
        List<FrameRecord> drained = new ArrayList<>(frames);
        frames.clear();
        waitingKeyFrame = true;
        return drained;
    }
}
