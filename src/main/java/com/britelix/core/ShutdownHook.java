/*
 * Registers one JVM shutdown thread that saves the class-cache index and then shuts down the
 * thread pools.
 */
package com.britelix.core;

import com.britelix.util.JLFLogger;

public class ShutdownHook implements Runnable {

    private static boolean registered = false;

    public static void register() {
        // The flag stops repeated calls from adding more hook threads.
        if (registered) return;
        registered = true;
        Thread hook = new Thread(new ShutdownHook(), "JLF-Shutdown");
        hook.setPriority(Thread.MAX_PRIORITY);
        Runtime.getRuntime().addShutdownHook(hook);
        JLFLogger.info("Shutdown hook registered.");
    }

    @Override
    public void run() {
        JLFLogger.info("JLF shutdown: flushing caches...");
        // Saves the index before the pools are shut down.
        ClassCache.saveIndex();
        ThreadPoolManager.shutdown();
        JLFLogger.info("JLF shutdown: complete.");
    }
}
