/*
 * Checks that NamedThreadPoolExecutor, built with a default PoolConfig, names its worker threads
 * "name#N". Six tasks each record their thread name and count down a latch, and the test waits up
 * to 5 s for all six to finish.
 */
package com.netease.neliveplayer.util.thread;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NamedThreadPoolExecutorTest {

    @Test
    public void tasksRunOnThreadsNamedNameHashN() throws Exception {
        Set<String> names = ConcurrentHashMap.newKeySet();
        CountDownLatch done = new CountDownLatch(6);
        NamedThreadPoolExecutor pool = new NamedThreadPoolExecutor("decoder", new NamedThreadPoolExecutor.PoolConfig());
        for (int i = 0; i < 6; i++) {
            pool.execute(() -> {
                names.add(Thread.currentThread().getName());
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(names.contains("decoder#1"));
        for (String name : names) {
            // Only suffixes 1 to 4 pass, so these six tasks must run on at most four threads
            // numbered from 1; "decoder#1" must always appear.
            assertTrue(name, name.matches("decoder#[1-4]"));
        }
    }
}
