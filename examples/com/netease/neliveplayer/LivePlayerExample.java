package com.netease.neliveplayer;

import android.util.Log;

import com.netease.neliveplayer.sdk.NEDynamicLoadingConfig.ArchitectureType;
import com.netease.neliveplayer.util.log.Logger;
import com.netease.neliveplayer.util.thread.NamedThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the caller's part of the NELivePlayer helpers: a log listener, the Logger on a folder at level INFO, logs at
 * several levels, tasks on a NamedThreadPoolExecutor and ArchitectureType look-ups; prints what the listener, the log
 * file and logcat got, and the thread names.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerExample {

    @Test
    public void run() throws Exception {
        List<String> heard = new ArrayList<>();
        LivePlayerManager.setLogListener((priority, tag, msg) -> heard.add(priority + " " + tag + ": " + msg));
        File folder = Files.createTempDirectory("liveplayer-log").toFile();
        Logger.init(folder.getPath(), Log.INFO);
        Logger.verbose("Player", "buffer 12%");
        Logger.debug("Player", "decoder opened");
        Logger.info("Player", "stream started");
        Logger.warn("Player", "bitrate dropped");
        Logger.error("Player", "reconnect failed", new IllegalStateException("timeout"));

        System.out.println("== listener got (level INFO)");
        heard.forEach(System.out::println);

        System.out.println("== thread names");
        NamedThreadPoolExecutor pool = new NamedThreadPoolExecutor("LivePlayer", new NamedThreadPoolExecutor.PoolConfig());
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 1; i <= 5; i++) {
            final int task = i;
            pool.execute(() -> {
                System.out.println("task " + task + " on " + Thread.currentThread().getName());
                done.countDown();
            });
        }
        done.await(5, TimeUnit.SECONDS);

        System.out.println("== ArchitectureType");
        for (int value : new int[]{0, 1, 2, 3, 9}) {
            System.out.println(value + " -> " + ArchitectureType.typeOfValue(value));
        }

        // the Logger writes on its own thread: wait until the last line is in
        File file = new File(Logger.getLogFilePath());
        for (int i = 0; i < 200 && !(file.exists() && new String(Files.readAllBytes(file.toPath())).contains("timeout")); i++) {
            Thread.sleep(20);
        }
        System.out.println("== log file " + file);
        Files.readAllLines(file.toPath()).stream().limit(4).forEach(System.out::println);
        System.out.println("== logcat (every level)");
        ShadowLog.getLogsForTag("Player").forEach(l -> System.out.println(l.type + " " + l.msg.split("\n")[0]));
    }
}
