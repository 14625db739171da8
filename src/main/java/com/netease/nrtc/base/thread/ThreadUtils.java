/*
 * Static helpers for running work on the Android main thread or on a given Handler's thread, and
 * for waiting on threads and latches without losing interrupts. Each run helper first checks
 * whether the caller is already on the target looper's thread. If so it runs inline; otherwise it
 * posts to that looper's queue. The blocking forms post and then wait on a one-shot CountDownLatch
 * through awaitUninterruptibly. The wait helpers swallow InterruptedException, keep waiting, and
 * set the interrupt flag again before returning.
 */
package com.netease.nrtc.base.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {
    /**
     * Created lazily by the first getMainHandler call and shared by all main-thread helpers; every
     * read and write goes through lock.
     */
    private static Handler mainHandler;
    private static final Object lock = new Object();

    public static Handler getMainHandler() {
        synchronized (lock) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }

            return mainHandler;
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        // A thread without a Looper gets null from myLooper, so it always takes the posting
        // branch.
        if (getMainHandler().getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    public static void postOnUiThreadDelayed(Runnable runnable, long delayMs) {
        getMainHandler().postDelayed(runnable, delayMs);
    }

    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    public static void assertOnUiThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Log.e("ThreadUtils", "Not on ui thread!");
        }
    }

    /**
     * Returns whether the thread has ended by the time waiting stops. A timeoutMs of zero or less
     * skips joining and only reports isAlive.
     */
    public static boolean joinThread(Thread thread, long timeoutMs) {
        boolean wasInterrupted = false;

        long startTime = SystemClock.elapsedRealtime();
        long remainingMs = timeoutMs;
        while (remainingMs > 0L) {
            try {
                thread.join(remainingMs);
                break;
            } catch (InterruptedException e) {
                // Time left is recomputed from the start, so interrupts never stretch the total
                // wait: with timeoutMs 1000 and an interrupt after 400 ms, the next join waits 600
                // ms.
                remainingMs = timeoutMs - (SystemClock.elapsedRealtime() - startTime);
                wasInterrupted = true;
            }
        }

        if (wasInterrupted) {
            // Restores the interrupt status the loop swallowed, so the caller can still react to
            // it.
            Thread.currentThread().interrupt();
        }

        return !thread.isAlive();
    }

    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean wasInterrupted = false;

        while(true) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                wasInterrupted = true;
                continue;
            }

            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }

            return;
        }
    }

    /**
     * Returns the latch's own await result, so false means the count did not reach zero in time.
     * After an interrupt it waits again for whatever time remains; if none remains it returns
     * false.
     */
    public static boolean awaitLatch(CountDownLatch latch, long timeoutMs) {
        boolean wasInterrupted = false;
        boolean result = false;

        long startTime = SystemClock.elapsedRealtime();
        long remainingMs = timeoutMs;
        while (true) {
            try {
                result = latch.await(remainingMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                wasInterrupted = true;
                remainingMs = timeoutMs - (SystemClock.elapsedRealtime() - startTime);
                if (remainingMs > 0L) {
                    continue;
                }
            }

            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }

            return result;
        }
    }

    /**
     * Runs the callable on the handler's thread and returns its value, blocking the caller until
     * it has run. On that thread itself it calls directly, since posting and then waiting there
     * would wait on itself. Any exception from the callable, checked or not, is rethrown wrapped
     * in a RuntimeException.
     */
    public static <V> V callOnHandler(Handler handler, final Callable<V> callable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // Local holders carry the result and the error out of the lambda, whose captured
            // variables must be effectively final.
            final class ResultHolder {
                public V value;
            }

            final ResultHolder holder = new ResultHolder();
            final class ErrorHolder {
                Exception error;
            }

            final ErrorHolder errorHolder = new ErrorHolder();
            final CountDownLatch latch = new CountDownLatch(1);
            handler.post(() -> {
                try {
                    holder.value = callable.call();
                } catch (Exception e) {
                    errorHolder.error = e;
                }

                latch.countDown();
            });
            awaitUninterruptibly(latch);
            if (errorHolder.error != null) {
                // keep both the handler-side and the caller-side stack traces
                RuntimeException e = new RuntimeException(errorHolder.error);
                StackTraceElement[] ste1 = errorHolder.error.getStackTrace();
                StackTraceElement[] ste2 = e.getStackTrace();
                // Frames from the handler thread come first, followed by the frames of this
                // calling thread.
                StackTraceElement[] ste = new StackTraceElement[ste1.length + ste2.length];
                System.arraycopy(ste1, 0, ste, 0, ste1.length);
                System.arraycopy(ste2, 0, ste, ste1.length, ste2.length);
                e.setStackTrace(ste);
                throw e;
            } else {
                return holder.value;
            }
        }
    }

    public static void runBlockingOnHandler(Handler handler, final Runnable runnable) {
        callOnHandler(handler, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Unlike runBlockingOnHandler, a posted runnable runs after this returns, and its exceptions
     * surface on the handler thread.
     */
    public static void runOnHandler(Handler handler, final Runnable runnable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                runnable.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            handler.post(runnable);
        }
    }

    public static void postOnHandlerDelayed(Handler handler, final Runnable runnable, long delayMs) {
        if (delayMs <= 0L) {
            runOnHandler(handler, runnable);
        } else {
            handler.postDelayed(runnable, delayMs);
        }

    }

    /**
     * Only pending posts of this same Runnable instance are removed; one already running or
     * finished is unaffected.
     */
    public static void cancelOnHandler(Handler handler, Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
