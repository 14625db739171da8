/*
 * Estimates the input frame rate over a sliding one-second window and thins frames by accumulating
 * credit. onFrameInput timestamps each frame and calls updateTime, which prunes both windows and
 * recomputes inputFps. shouldDropFrame uses that rate and the newest input time, so it belongs
 * after onFrameInput for the same frame. Outputs are pruned only inside updateTime.
 */
package com.netease.nrtc.video;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 帧率控制: 统计最近 1 秒的输入帧率, 按 目标帧率/输入帧率 的比例放行帧, 使输出帧率约为 min(目标, 输入)
 */
public final class RateController {
    private static final long WINDOW_MS = 1000L;

    public final AtomicInteger targetFps = new AtomicInteger(30);
    public volatile float inputFps;
    private final ArrayDeque<Long> inputTimes = new ArrayDeque<>();
    private final ArrayDeque<Long> outputTimes = new ArrayDeque<>();
    /**
     * Fraction of a frame earned toward the next pass; it is held at 1 while input is not above
     * target.
     */
    private float credit = 1.0F;

    public synchronized void onFrameInput() {
        long now = SystemClock.elapsedRealtime();
        inputTimes.addLast(now);
        updateTime(now);
    }

    public synchronized boolean shouldDropFrame() {
        int target = targetFps.get();
        if (inputFps > target) {
            // Example: target 15 at input 30 adds 0.5 per frame, so from credit 1 frames go pass,
            // pass, drop, pass, drop, pass, settling near 15 fps.
            credit += target / inputFps;
            if (credit < 1.0F) {
                return true;
            }
            credit -= 1.0F;
        } else {
            credit = 1.0F;
        }
        // A passed frame is stamped with the newest input time, or with the clock when no input is
        // recorded.
        outputTimes.addLast(inputTimes.isEmpty() ? SystemClock.elapsedRealtime() : inputTimes.peekLast());
        return false;
    }

    public void setTargetFps(int fps) {
        targetFps.set(fps);
    }

    /**
     * 移出窗口外的帧, 重新计算输入帧率
     */
    public synchronized void updateTime(long nowMs) {
        while (!inputTimes.isEmpty() && nowMs - inputTimes.peekFirst() >= WINDOW_MS) {
            inputTimes.pollFirst();
        }
        while (!outputTimes.isEmpty() && nowMs - outputTimes.peekFirst() >= WINDOW_MS) {
            outputTimes.pollFirst();
        }
        long span = inputTimes.isEmpty() ? 0 : inputTimes.peekLast() - inputTimes.peekFirst();
        // The rate uses the gaps, not the count: four frames at 0, 100, 200 and 300 ms give
        // 3*1000/300 = 10 fps, and a single frame gives 0.
        inputFps = span > 0 ? (inputTimes.size() - 1) * 1000.0F / span : 0.0F;
    }

    /**
     * 最近 1 秒放行的帧数
     */
    public synchronized int getOutputFps() {
        return outputTimes.size();
    }
}
