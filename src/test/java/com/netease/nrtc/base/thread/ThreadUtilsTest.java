/*
 * Checks that ThreadUtils.callOnHandler runs a callable on the given handler's thread and returns
 * its value. An exception thrown there is rethrown to the caller wrapped in a RuntimeException
 * whose stack joins both threads.
 */
package com.netease.nrtc.base.thread;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void callOnHandlerRunsOnTheHandlerThreadAndRethrowsItsError() {
        HandlerThread thread = new HandlerThread("worker");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        try {
            // The result comes back to the calling thread, and the callable ran on "worker", not
            // on the test thread.
            assertEquals("worker", ThreadUtils.callOnHandler(handler, () -> Thread.currentThread().getName()));

            try {
                ThreadUtils.callOnHandler(handler, () -> {
                    throw new IOException("boom");
                });
                fail();
            } catch (RuntimeException e) {
                // The checked IOException arrives as the cause of a RuntimeException, with its
                // message intact.
                assertTrue(e.getCause() instanceof IOException);
                assertEquals("boom", e.getCause().getMessage());
                // the stack holds the handler side (the callable first), then the caller side
                StackTraceElement[] stack = e.getStackTrace();
                assertTrue(stack[0].getMethodName().startsWith("lambda$"));
                assertTrue(Arrays.stream(stack).anyMatch(
                        f -> f.getMethodName().equals("callOnHandlerRunsOnTheHandlerThreadAndRethrowsItsError")));
            }
        } finally {
            // Quit in finally so the worker thread ends even when an assertion fails.
            thread.quit();
        }
    }
}
