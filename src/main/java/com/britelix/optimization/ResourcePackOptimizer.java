package com.britelix.optimization;

import com.britelix.core.ThreadPoolManager;
import com.britelix.util.JLFLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResourcePackOptimizer {

    // flat lookup cache: resource path -> raw bytes
    // small enough resources get pulled into memory at startup
    private static final ConcurrentHashMap<String, byte[]> flatCache = new ConcurrentHashMap<>(8192);

    // zip path -> list of entry names
    private static final ConcurrentHashMap<String, List<String>> zipIndex = new ConcurrentHashMap<>(512);

    private static final File INDEX_CACHE = new File("jlf_cache", "resource_index.dat");
    private static boolean initialized = false;

    public static void initialize() {
        // Not synchronized, so two threads calling at once could both load the disk index.
        if (initialized) return;
        initialized = true;
        JLFLogger.info("ResourcePackOptimizer initializing...");
        loadIndexFromDisk();
    }

    /**
     * Walk a list of mod jar files and build a pre-index of all their resource entries.
     * Small files (json, lang, cfg, small images, etc.) get pulled into memory.
     */
    public static void preIndexResourcePacks(List<File> files) {
        JLFLogger.info("Pre-indexing " + files.size() + " mod JARs...");
        long start = System.currentTimeMillis();

        // index on the IO pool
        List<Future<?>> futures = new ArrayList<>(files.size());
        // Each file is read again even if already indexed, so its small resources are held and
        // a changed jar is listed anew.
        for (File jar : files) {
            futures.add(ThreadPoolManager.submitIO(() -> indexZip(jar)));
        }

        int done = 0;
        for (Future<?> future : futures) {
            // A jar that times out after 30 seconds is not counted in done, but its task keeps
            // running and may still fill the caches after the save below.
            try { future.get(30, TimeUnit.SECONDS); done++; }
            catch (Exception e) { JLFLogger.warn("Failed indexing a JAR: " + e.getMessage()); }
        }

        long elapsed = System.currentTimeMillis() - start;
        JLFLogger.info(String.format("Indexed %d/%d JARs in %dms. Cached %d resources.",
            done, files.size(), elapsed, flatCache.size()));

        saveIndexToDisk();
    }

    private static void indexZip(File file) {
        if (!file.exists() || !file.isFile()) return;

        String key = file.getAbsolutePath();

        List<String> entries = new ArrayList<>(256);
        try (ZipFile zf = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                entries.add(name);

                // only cache small files in memory
                if (shouldCacheInMemory(name, entry.getSize())) {
                    try (InputStream is = zf.getInputStream(entry)) {
                        // The entry size only sizes the buffer; readAll reads until end of stream
                        // whatever the declared size.
                        byte[] data = readAll(is, (int) entry.getSize());
                        // The key is the entry path alone, so when several jars hold the same path
                        // the first decoder to finish wins.
                        flatCache.putIfAbsent(name, data);
                    } catch (Exception ignored) {}
                }
            }
            // Only replaced when the whole archive was read; a failed open leaves the old entry.
            zipIndex.put(key, entries);
        } catch (Exception ignored) {}
    }

    private static boolean shouldCacheInMemory(String path, long size) {
        // Unknown sizes are reported as -1 and are never cached. A size of 0 is also skipped.
        if (size <= 0 || size > 256 * 1024) return false; // skip >256KB
        return path.endsWith(".json") || path.endsWith(".mcmeta") ||
               path.endsWith(".lang") || path.endsWith(".cfg") || path.endsWith(".asm") ||
               (path.endsWith(".png") && size < 64 * 1024) ||
               (path.endsWith(".ogg") && size < 128 * 1024) ||
               (path.endsWith(".class") && size < 32 * 1024);
    }

    /** Get a resource by path if it's in the flat cache. Returns null if not present. */
    public static byte[] getCachedResource(String path) {
        return flatCache.get(path);
    }

    /** Check if a resource is in the flat cache */
    public static boolean hasResource(String path) {
        return flatCache.containsKey(path);
    }

    public static int getCacheSize() { return flatCache.size(); }

    @SuppressWarnings("unchecked")
    private static void loadIndexFromDisk() {
        // With no file, zipIndex starts empty and every jar gets indexed.
        if (!INDEX_CACHE.exists()) return;
        try (ObjectInputStream ois = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(INDEX_CACHE), 65536))) {
            Object obj = ois.readObject();
            if (obj instanceof Map) {
                Map<String, List<String>> loaded = (Map<String, List<String>>) obj;
                zipIndex.putAll(loaded);
                JLFLogger.info("Loaded resource index: " + zipIndex.size() + " JARs.");
            }
        } catch (Exception e) {
            JLFLogger.warn("Could not load resource index: " + e.getMessage());
        }
    }

    private static void saveIndexToDisk() {
        try {
            INDEX_CACHE.getParentFile().mkdirs();
            try (ObjectOutputStream oos = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(INDEX_CACHE), 65536))) {
                // Only the entry lists are saved, not the cached bytes; indexZip reads each jar
                // again on the next start.
                oos.writeObject(new HashMap<>(zipIndex));
            }
        } catch (Exception e) {
            JLFLogger.warn("Could not save resource index: " + e.getMessage());
        }
    }

    private static byte[] readAll(InputStream is, int hint) throws IOException {
        // The minimum of 256 avoids a tiny buffer; it also covers a negative hint.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(hint, 256));
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) baos.write(buf, 0, n);
        return baos.toByteArray();
    }

    public static void clearMemoryCache() {
        flatCache.clear();
        JLFLogger.info("Resource memory cache cleared.");
    }
}
