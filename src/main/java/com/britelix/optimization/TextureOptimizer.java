package com.britelix.optimization;

import com.britelix.core.ThreadPoolManager;
import com.britelix.util.JLFLogger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

public class TextureOptimizer {

    // fully decoded images, ready to use
    private static final ConcurrentHashMap<String, BufferedImage> imageCache = new ConcurrentHashMap<>(2048);

    // in-flight async loads
    private static final ConcurrentHashMap<String, Future<BufferedImage>> pending = new ConcurrentHashMap<>(512);

    private static boolean initialized = false;

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // disable ImageIO's disk cache
        ImageIO.setUseCache(false);
        JLFLogger.info("TextureOptimizer initialized. ImageIO disk cache disabled.");
    }

    /**
     * Start loading a texture off the main thread.
     * Decode happens on compute pool, assuming we already have the raw bytes in memory.
     */
    public static void preloadAsync(String path, byte[] pngData) {
        // Check-then-put is not atomic, so concurrent calls for one path can decode twice; the
        // later put replaces the earlier future.
        if (imageCache.containsKey(path) || pending.containsKey(path)) return;
        Future<BufferedImage> f = ThreadPoolManager.submit(() -> decode(pngData));
        // Completed futures stay here until getTexture takes them out; the result never reaches
        // imageCache by itself.
        pending.put(path, f);
    }

    public static void preloadBatch(Map<String, byte[]> batch) {
        if (batch == null || batch.isEmpty()) return;
        JLFLogger.info("Preloading batch of " + batch.size() + " textures...");

        List<Future<?>> futures = new ArrayList<>(batch.size());
        for (Map.Entry<String, byte[]> e : batch.entrySet()) {
            final String path = e.getKey();
            final byte[] data = e.getValue();
            futures.add(ThreadPoolManager.submit(() -> {
                try {
                    BufferedImage img = decode(data);
                    // Images that fail to decode are left out of the cache, but the task still
                    // finishes normally and counts toward ok.
                    if (img != null) imageCache.put(path, img);
                } catch (Exception ignored) {}
            }));
        }
        int ok = 0;
        for (Future<?> f : futures) {
            // ok counts tasks that finished within 10 seconds, including failed decodes.
            try { f.get(10, TimeUnit.SECONDS); ok++; } catch (Exception ignored) {}
        }
        JLFLogger.info("Batch done: " + ok + "/" + batch.size() + " loaded.");
    }

    /**
     * Get a texture, blocking at most 50ms waiting for an in-flight async load.
     * Falls back to inline decode via fallback stream if needed.
     */
    public static BufferedImage getTexture(String path, InputStream fallback) {
        BufferedImage cached = imageCache.get(path);
        if (cached != null) return cached;

        // The future is removed before waiting and put back on timeout, so a later call can still
        // take its result.
        Future<BufferedImage> fut = pending.remove(path);
        if (fut != null) {
            try {
                BufferedImage img = fut.get(50, TimeUnit.MILLISECONDS);
                if (img != null) {
                    imageCache.put(path, img);
                    return img;
                }
            } catch (TimeoutException e) {
                pending.putIfAbsent(path, fut);
            } catch (Exception ignored) {}
        }

        // nothing cached yet, go sync from the stream
        if (fallback != null) {
            try {
                // ImageIO.read returns null for an unrecognised format; that null is returned but
                // not cached.
                BufferedImage img = ImageIO.read(fallback);
                if (img != null) imageCache.put(path, img);
                return img;
            } catch (Exception e) {
                JLFLogger.warn("Failed to load texture: " + path);
            }
        }
        return null;
    }

    public static BufferedImage decodeFromBytes(byte[] data) {
        return decode(data);
    }

    private static BufferedImage decode(byte[] data) {
        if (data == null || data.length == 0) return null;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data)) {
            return ImageIO.read(bis);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isCached(String path) { return imageCache.containsKey(path); }
    public static int getCacheSize() { return imageCache.size(); }

    public static void clearCache() {
        imageCache.clear();
        // Running decode tasks are not cancelled; their futures are simply dropped.
        pending.clear();
        JLFLogger.info("Texture cache cleared.");
    }
}
