/*
 * Lazily builds one bounded compute executor, one bounded IO executor and a single-thread
 * scheduler, all in static fields shared by every caller. Each submit method calls ensureInit
 * first, so callers never need to call initialize. Racing first calls build the pools only once,
 * because initialize is synchronized and checks the flag again. Pool sizes come from the CPU
 * count, and every thread is a low-priority daemon.
 */
package com.britelix.core;

import com.britelix.util.JLFLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two dedicated pools:
 *  - Compute: CPU-bound work
 *  - IO:      IO-bound work (JAR reading, file loading)
 * Plus a scheduler for background deferred tasks.
 */
public class ThreadPoolManager {

    private static ThreadPoolExecutor computePool;
    private static ThreadPoolExecutor ioPool;
    private static ScheduledExecutorService scheduler;
    private static volatile boolean initialized = false;

    public static synchronized void initialize() {
        if (initialized) return;

        int cpus = Runtime.getRuntime().availableProcessors();
        // With 8 CPUs this gives 7 compute and 16 IO core threads; with 1 CPU the floors give 2
        // and 4.
        int computeThreads = Math.max(2, cpus - 1);
        int ioThreads = Math.max(4, cpus * 2);

        // The maximum is twice the core size, but a ThreadPoolExecutor adds threads beyond core
        // only once its queue (8192 or 16384 slots) is full.
        computePool = buildPool(computeThreads, computeThreads * 2, 8192, "JLF-Compute");
        ioPool      = buildPool(ioThreads,      ioThreads * 2,      16384, "JLF-IO");
        scheduler   = Executors.newScheduledThreadPool(1, factory("JLF-BG"));
        // Set only once the pools exist, so a caller that sees it in ensureInit finds them built.
        initialized = true;

        JLFLogger.info("Thread pools ready: compute=" + computeThreads + " io=" + ioThreads);
    }

    private static ThreadPoolExecutor buildPool(int core, int max, int queueSize, String name) {
        // When the queue is full and every thread up to the maximum is busy, CallerRunsPolicy runs
        // the task on the submitting thread, so submit slows the caller instead of throwing.
        ThreadPoolExecutor p = new ThreadPoolExecutor(
            core, max, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(queueSize),
            factory(name),
            new ThreadPoolExecutor.CallerRunsPolicy()
        );
        // Core threads also exit after 30 seconds idle, so a quiet pool drops to zero threads.
        p.allowCoreThreadTimeOut(true);
        return p;
    }

    private static ThreadFactory factory(String prefix) {
        return new ThreadFactory() {
            // Each factory has its own counter, giving names such as JLF-IO-1 and JLF-IO-2.
            final AtomicInteger n = new AtomicInteger();
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        };
    }

    public static Future<?> submit(Runnable r) {
        ensureInit();
        return computePool.submit(r);
    }

    public static <T> Future<T> submit(Callable<T> c) {
        ensureInit();
        return computePool.submit(c);
    }

    public static Future<?> submitIO(Runnable r) {
        ensureInit();
        return ioPool.submit(r);
    }

    public static <T> Future<T> submitIO(Callable<T> c) {
        ensureInit();
        return ioPool.submit(c);
    }

    public static void scheduleBackground(Runnable r, long delayMs) {
        ensureInit();
        scheduler.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }

    public static void shutdown() {
        // The null checks cover a call made before any pool was built; shutdown lets queued tasks
        // finish but does not wait for them.
        if (computePool != null) computePool.shutdown();
        if (ioPool != null) ioPool.shutdown();
        if (scheduler != null) scheduler.shutdown();
    }

    private static void ensureInit() {
        if (!initialized) initialize();
    }
}
