package com.britelix.optimization;

import com.britelix.core.ThreadPoolManager;
import com.britelix.util.JLFLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WorldLoadOptimizer — async pre-warming of world data and chunk load progress tracking.
 *
 * Strategy:
 *  1. Async chunk I/O: this class submits chunk load tasks to the IO pool and
 *     provides a thread-safe "load progress" accumulator.
 *  2. Region file read-ahead: for each region adjacent to spawn we do a single
 *     bulk sequential read before individual chunks are requested, so the data
 *     is already in the OS page cache.
 */
public class WorldLoadOptimizer {

    /** Radius, in regions, of the 3×3 region window warmed around spawn. */
    private static final int REGION_WARM_RADIUS = 1;

    /** Atomic progress counters. */
    private static final AtomicInteger chunksLoaded  = new AtomicInteger(0);
    private static final AtomicInteger chunksTotal   = new AtomicInteger(0);

    /** Pending chunk load futures, awaited by awaitAllChunks(). */
    private static final List<Future<?>> pendingFutures = Collections.synchronizedList(new ArrayList<>());

    private static volatile String currentWorld = "";
    private static volatile long   worldLoadStart = 0;

    // ── Lifecycle ───────────────────────────────────────────────────────────

    /** Called when a new world load begins. */
    public static void onWorldLoadStart(String worldName) {
        currentWorld  = worldName;
        worldLoadStart = System.currentTimeMillis();
        chunksLoaded.set(0);
        chunksTotal.set(0);
        pendingFutures.clear();
        JLFLogger.info("WorldLoadOptimizer: started for '" + worldName + "'");
    }

    /** Called when the world finishes loading. */
    public static void onWorldLoadComplete() {
        long elapsed = System.currentTimeMillis() - worldLoadStart;
        JLFLogger.info(String.format("World '%s' loaded in %dms. Chunks processed: %d",
            currentWorld, elapsed, chunksLoaded.get()));
        pendingFutures.clear();
    }

    // ── Region pre-warming ───────────────────────────────────────────────────

    /**
     * Pre-warm .mca region files around the spawn area, so that subsequent
     * chunk requests hit the OS disk cache.
     *
     * @param worldFolder  world save folder
     * @param spawnX       spawn block X
     * @param spawnZ       spawn block Z
     */
    public static void warmRegionFiles(String worldFolder, int spawnX, int spawnZ) {
        JLFLogger.info(String.format("Warming region files around spawn (%d, %d)...", spawnX, spawnZ));

        // An arithmetic shift floors toward negative infinity, so block -1 gives region -1, not 0;
        // plain division by 512 would map blocks -511..-1 to region 0. Example: spawnX 1000 gives
        // region 1, spawnX -600 gives region -2.
        int originRX = spawnX >> 9;   // block / 512 = region (32×32 chunks of 16 blocks per region)
        int originRZ = spawnZ >> 9;

        List<Future<?>> warmFutures = new ArrayList<>();
        for (int dx = -REGION_WARM_RADIUS; dx <= REGION_WARM_RADIUS; dx++) {
            for (int dz = -REGION_WARM_RADIUS; dz <= REGION_WARM_RADIUS; dz++) {
                final int rx = originRX + dx;
                final int rz = originRZ + dz;
                // The loop variables are copied into final locals because the lambda can only
                // capture effectively final values.
                warmFutures.add(ThreadPoolManager.submitIO(() -> warmSingleRegion(worldFolder, rx, rz)));
            }
        }

        // Wait up to 10 seconds per region for the warm-up to finish
        for (Future<?> f : warmFutures) {
            // Each wait is bounded separately, so nine regions can block the caller for up to
            // about 90 seconds; timeouts and task failures are swallowed and the warm-up just
            // continues.
            try { f.get(10, TimeUnit.SECONDS); } catch (Exception ignored) {}
        }
        JLFLogger.info("Region warm-up complete.");
    }

    /** Reads the entire .mca file sequentially to populate the OS disk cache. */
    private static void warmSingleRegion(String worldFolder, int rx, int rz) {
        File regionFile = new File(
            worldFolder + File.separator + "region",
            "r." + rx + "." + rz + ".mca");

        // A missing region file means that area was never generated, so there is nothing to cache
        // and no warning is logged.
        if (!regionFile.exists()) return;

        try (BufferedInputStream bis =
                 new BufferedInputStream(
                     new FileInputStream(regionFile), 65536)) {

            // Read size matches the stream buffer, so each call passes straight through in 64 KiB
            // chunks.
            byte[] buf = new byte[65536];
            // Sequential read: the data is discarded, only the caching matters
            while (bis.read(buf) != -1) { /* intentionally empty */ }

        } catch (Exception e) {
            JLFLogger.warn("Could not warm region r." + rx + "." + rz + ": " + e.getMessage());
        }
    }

    // ── Chunk load progress ──────────────────────────────────────────────────

    /**
     * Registers an async chunk load task and increments the progress counter.
     * The loaded counter is incremented when the task finishes, even on failure.
     */
    public static Future<?> loadChunkAsync(int chunkX, int chunkZ, ChunkLoadTask task) {
        // The total is raised before submission so progress never reports a loaded count above a
        // total that has not yet been counted.
        chunksTotal.incrementAndGet();
        Future<?> f = ThreadPoolManager.submitIO(() -> {
            try {
                task.load(chunkX, chunkZ);
            } catch (Exception e) {
                JLFLogger.warn("Async chunk load failed (" + chunkX + "," + chunkZ + "): " + e.getMessage());
            } finally {
                // Incrementing in finally keeps loaded and total in step even when the task
                // throws, so progress can still reach 1.0.
                chunksLoaded.incrementAndGet();
            }
        });
        // The future is added after submission, so a fast task may finish before it is listed;
        // awaiting it later returns at once.
        pendingFutures.add(f);
        return f;
    }

    /** Waits for all currently pending chunk load futures to complete. */
    public static void awaitAllChunks() {
        List<Future<?>> copy;
        // Iterating a synchronized list needs the list's own lock; copying under it lets the slow
        // waits below run without holding the lock.
        synchronized (pendingFutures) {
            copy = new ArrayList<>(pendingFutures);
        }
        for (Future<?> f : copy) {
            // Each chunk gets its own 30 second bound, and failures and timeouts are ignored
            // because the task already logged them.
            try { f.get(30, TimeUnit.SECONDS); } catch (Exception ignored) {}
        }
    }

    /** Load progress in range [0.0, 1.0]; 1.0 when nothing has been queued. */
    public static float getProgress() {
        int t = chunksTotal.get();
        // With nothing queued there is nothing to wait for, which also avoids dividing by zero.
        if (t == 0) return 1.0f;
        // The clamp covers a counter reset by onWorldLoadStart while older tasks are still
        // finishing and incrementing loaded.
        return Math.min(1.0f, (float) chunksLoaded.get() / t);
    }

    public static int getChunksLoaded() { return chunksLoaded.get(); }
    public static int getChunksTotal()  { return chunksTotal.get(); }

    // ── Inner types ──────────────────────────────────────────────────────────

    @FunctionalInterface
    public interface ChunkLoadTask {
        void load(int chunkX, int chunkZ) throws Exception;
    }
}
