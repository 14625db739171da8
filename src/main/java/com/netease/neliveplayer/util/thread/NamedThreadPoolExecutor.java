/*
 * Wraps a bounded ThreadPoolExecutor whose threads are named from a given prefix, sized from a
 * PoolConfig. The constructor builds the pool once. execute forwards each task under the object's
 * lock and silently drops it when the pool is gone or shut down. With a queue of 20 and a discard
 * policy, a task submitted while all maxPoolSize threads are busy and the queue is full is dropped
 * without error.
 */
package com.netease.neliveplayer.util.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程加载的构造函数，可指定构造核心线程与最大线程池的大小
 */
public final class NamedThreadPoolExecutor implements Executor {

    /**
     * Runs the task on the calling thread immediately, with no queuing.
     */
    public static final Executor DIRECT_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    };

    private ExecutorService executor;
    private final PoolConfig config;
    private final String name;

    public NamedThreadPoolExecutor(String name, PoolConfig config) {

        this.name = name;
        this.config = config;
        synchronized (this) {
            if (this.executor == null || this.executor.isShutdown()) {
                // With the default 4 core and 4 max threads, the first four tasks start threads,
                // the next 20 wait in the queue, and further ones are discarded while those are
                // pending.
                this.executor = new ThreadPoolExecutor(config.corePoolSize, config.maxPoolSize, config.keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(20), new NamedThreadFactory(this.name), new ThreadPoolExecutor.DiscardPolicy());
                ((ThreadPoolExecutor) this.executor).allowCoreThreadTimeOut(config.allowCoreThreadTimeOut);
            }

        }
    }

    @Override
    public final void execute(Runnable command) {
        synchronized (this) {
            if (executor != null && !executor.isShutdown()) {
                executor.execute(command);
            }
        }

    }

    /**
     * The defaults give a fixed four-thread pool whose idle threads, core ones included, exit
     * after 10 seconds.
     */
    public static final class PoolConfig {
        public int corePoolSize = 4;
        public int maxPoolSize = 4;
        public int keepAliveMillis = 10000;
        public boolean allowCoreThreadTimeOut = true;
    }

    static final class NamedThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final AtomicInteger threadCount = new AtomicInteger(1);
        private final String namePrefix;

        NamedThreadFactory(String name) {
            SecurityManager s = System.getSecurityManager();
            this.group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            this.namePrefix = name + "#";
        }

        @Override
        public final Thread newThread(Runnable runnable) {
            // Names come out as prefix#1, prefix#2 and so on, with the counter kept per factory;
            // threads are forced to non-daemon and normal priority whatever the creating thread
            // uses.
            Thread thread = new Thread(this.group, runnable, this.namePrefix + this.threadCount.getAndIncrement(), 0L);
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }

            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }

            return thread;
        }
    }

}
