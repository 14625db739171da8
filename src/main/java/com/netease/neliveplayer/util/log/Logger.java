/*
 * Logs messages at Android priorities to logcat, to an optional log file and to a listener held by
 * LivePlayerManager. init sets the directory, the minimum priority and a file name stamped with
 * the current time; until the directory is non-empty, entries reach only logcat. Each log call
 * captures the time and thread id on the caller, then hands logcat and file output to one
 * background thread. The listener is called synchronously on the caller's thread. The level field
 * gates the file and the listener but not logcat.
 */
package com.netease.neliveplayer.util.log;

import android.text.TextUtils;
import android.util.Log;

import com.netease.neliveplayer.LivePlayerManager;
import com.netease.neliveplayer.util.storage.StorageManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 日志管理
 */
public final class Logger {
    private static String logDirectory;
    private static String logFileName;

    /**
     * Minimum priority for file output and listener callbacks; atomic so a change made on one
     * thread is seen by the writer thread.
     */
    private static AtomicInteger level = new AtomicInteger(Log.DEBUG);

    private static boolean callbackEnabled = true;

    private static boolean enabled = true;

    /**
     * SimpleDateFormat is not thread-safe; logTimeFormat is only used inside writer tasks, and the
     * single-thread executor runs those one at a time.
     */
    private final static DateFormat logTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private final static DateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
    /**
     * One worker thread keeps entries in submission order and serialises the file appends.
     */
    private static final Executor writeExecutor = Executors.newSingleThreadExecutor();

    public static void init(String logDir, int level) {
        Logger.logDirectory = logDir;
        Logger.level.set(level);
        // The file name is fixed here, so every entry until the next init goes to the same file; a
        // later init starts a new file.
        Logger.logFileName = fileNameFormat.format(new Date()) + ".log";
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void verbose(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable e) {
        log(Log.ERROR, tag, message, e);
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void warn(String tag, String message, Throwable e) {
        log(Log.WARN, tag, message, e);
    }

    /**
     * Example: with level DEBUG (3), a verbose call (2) is still printed to logcat, but 3 <= 2
     * fails, so it is neither written to the file nor sent to the listener.
     */
    private static void log(final int priority, final String tag, final String message, final Throwable throwable) {
        if (enabled) {
            // Time and thread id are taken here, before queuing, so entries record when and where
            // the call happened rather than when the worker ran.
            final long timestamp = System.currentTimeMillis();
            final long threadId = Thread.currentThread().getId();
            writeExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    String time = logTimeFormat.format(new Date(timestamp));
                    // getStackTraceString returns an empty string for null, so calls without a
                    // throwable print the message followed by a bare newline.
                    Log.println(priority, tag, threadId + "/" + message + "\n" + Log.getStackTraceString(throwable));
                    if (Logger.level.intValue() <= priority) {
                        if (!TextUtils.isEmpty(logDirectory)) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(time).append(": ");
                            sb.append(tag).append(": ");
                            sb.append(message).append("\n");
                            if (throwable != null) {
                                sb.append(Log.getStackTraceString(throwable)).append("\n");
                            }
                            writeToFile(sb.toString(), getLogFilePath());
                        }
                    }
                }
            });
        }

        // This check runs immediately on the calling thread, so the listener can be invoked before
        // the queued logcat and file output.
        if (callbackEnabled && LivePlayerManager.getLogListener() != null
                && level.intValue() <= priority) {
            if (LivePlayerManager.getLogListener() != null)
                LivePlayerManager.getLogListener().onLog(priority, tag, message);
        }
    }

    /**
     * Only raises the threshold to ASSERT: file writes and listener callbacks stop for every lower
     * priority, but the enabled flag stays true, so logcat printing continues.
     */
    public static void disable() {
        level.set(Log.ASSERT);
    }

    /**
     * Checks storage, then appends to the file; returns false for empty input or any write
     * exception.
     */
    private static boolean writeToFile(String msg, String path) {
        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(path)) return false;

        boolean retVal = true;

        StorageManager.getInstance().checkStorage();
        try {
            // FileWriter的构造函数中的第2个参数为true时，表示数据追加到文件中的最尾处(文件原来的数据不会被清空)。
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(path, true))) { // 文件写出流, 出错时也关闭
                bw.write(msg); // 将一个字符串写到文件里
                bw.flush(); // 将缓存中剩余的数据写入文件中
            }
        } catch (Exception e) {
            e.printStackTrace();
            retVal = false;
        }

        return retVal;
    }

    /**
     * Creates the directory if it is absent and joins it with the file name, adding a slash only
     * when missing, so "logs" becomes "logs/<name>.log". Expects logDirectory to be set; log only
     * calls this after checking that it is non-empty.
     */
    public static String getLogFilePath() {
        File logDir = new File(logDirectory);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return logDirectory + (logDirectory.endsWith("/") ? "" : "/") + logFileName;
    }
}
