/*
 * Binds to the thread that created it and throws when checked from any other thread.
 */
package com.netease.nrtc.base.thread;

public final class ThreadChecker {
    public Thread thread = Thread.currentThread();

    public void checkIsOnValidThread() {
        // Setting the public field to null rebinds the checker to the next thread that checks.
        if (thread == null) {
            thread = Thread.currentThread();
        }
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Wrong thread");
        }
    }
}
