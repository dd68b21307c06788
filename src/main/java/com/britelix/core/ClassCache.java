/*
 * Disk-backed cache of transformed class bytes, keyed by class name and validated by the MD5 of
 * the untransformed bytes. diskIndex maps each name to that hash and is persisted in index.dat;
 * memCache holds the bytes in memory, and each class is also stored gzipped under
 * jlf_cache/bytecode. The expected order is initialize (load the index), preload (warm memory),
 * getCached/putCached during loading, then saveIndex. Any hash mismatch or unreadable index
 * discards the stale entries instead of serving them.
 */
package com.britelix.core;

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
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ClassCache {

    /**
     * Written at the head of index.dat; if a stored index carries a different string, the whole
     * cache is wiped on initialize.
     */
    private static final String CACHE_VERSION = "JLF_CACHE_V4";
    /**
     * Relative to the working directory, like the mods folder.
     */
    private static final File CACHE_DIR   = new File("jlf_cache");
    private static final File CACHE_INDEX = new File(CACHE_DIR, "index.dat");
    private static final File BYTECODE_DIR = new File(CACHE_DIR, "bytecode");

    /**
     * Has no size bound: every class put or read from disk stays in memory.
     */
    private static final ConcurrentHashMap<String, byte[]> memCache  = new ConcurrentHashMap<>(8192);
    private static final ConcurrentHashMap<String, String> diskIndex = new ConcurrentHashMap<>(8192);

    private static volatile boolean initialized = false;
    /**
     * Set by putCached; saveIndex skips writing while it is false.
     */
    private static volatile boolean dirty       = false;
    /**
     * Plain ints updated from getCached; printStats and saveIndex report them.
     */
    private static int hits   = 0;
    private static int misses = 0;

    // ── Init ─────────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    public static synchronized void initialize() {
        // Idempotent, and synchronized so concurrent callers load the index only once.
        if (initialized) return;
        initialized = true;

        // Directories are created even when no index exists yet, so later writes find them.
        CACHE_DIR.mkdirs();
        BYTECODE_DIR.mkdirs();

        // On a first run there is no index, so diskIndex stays empty and every lookup misses.
        if (!CACHE_INDEX.exists()) return;
        try {
            try (ObjectInputStream ois = new ObjectInputStream(
                    new BufferedInputStream(new FileInputStream(CACHE_INDEX), 131072))) {
                // Must read in the same order saveIndex writes: the version string first, then the
                // map.
                String ver = (String) ois.readObject();
                if (!CACHE_VERSION.equals(ver)) {
                    JLFLogger.info("Cache version changed – invalidating.");
                    clearDiskCache();
                    return;
                }
                Map<String, String> idx = (Map<String, String>) ois.readObject();
                diskIndex.putAll(idx);
                JLFLogger.info("Cache index loaded: " + diskIndex.size() + " entries.");
            }
        } catch (Exception e) {
            // Any read or cast failure wipes both maps and the bytecode directory.
            JLFLogger.warn("Cache index corrupt, rebuilding: " + e.getMessage());
            clearDiskCache();
        }
    }

    // ── Preload ───────────────────────────────────────────────────────────────

    /** Preload frequently-used MC/forge classes into memory. Runs on an IO thread. */
    public static void preload() {
        // Returns at once; the IO task reads matching disk entries into memCache while loading
        // continues.
        ThreadPoolManager.submitIO(() -> {
            int loaded = 0;
            for (String cls : diskIndex.keySet()) {
                // Only names under the net.minecraft., net.minecraftforge. and cpw.mods.fml.
                // prefixes are preloaded.
                if (isCritical(cls)) {
                    byte[] data = readFromDisk(cls);
                    if (data != null) { memCache.put(cls, data); loaded++; }
                }
            }
            JLFLogger.info("Preloaded " + loaded + " critical classes into memory cache.");
        });
    }

    private static boolean isCritical(String name) {
        return name.startsWith("net.minecraft.")
            || name.startsWith("net.minecraftforge.")
            || name.startsWith("cpw.mods.fml.");
    }

    // ── Get ───────────────────────────────────────────────────────────────────

    /**
     * Returns cached bytes for {@code className} if the MD5 of {@code original}
     * matches what we recorded. Returns null → cache MISS.
     */
    public static byte[] getCached(String className, byte[] original) {
        // Outcomes: no index entry is a miss; a hash mismatch purges the entry from both maps and
        // disk and is a miss; a match is served from memory, or else from disk; a missing or
        // unreadable file is a miss that keeps the index entry.
        String expectedHash = diskIndex.get(className);
        if (expectedHash == null) { misses++; return null; }

        String actualHash = md5(original);
        if (!expectedHash.equals(actualHash)) {
            diskIndex.remove(className);
            memCache.remove(className);
            deleteDiskEntry(className);
            misses++;
            return null;
        }

        byte[] mem = memCache.get(className);
        if (mem != null) { hits++; return mem; }

        // A disk hit is kept in memCache so the next lookup avoids decompression.
        byte[] disk = readFromDisk(className);
        if (disk != null) {
            memCache.put(className, disk);
            hits++;
            return disk;
        }
        misses++;
        return null;
    }

    // ── Put ───────────────────────────────────────────────────────────────────

    public static void putCached(String className, byte[] original, byte[] transformed) {
        // A null array stores nothing and leaves the index unchanged.
        if (transformed == null || original == null) return;
        String hash = md5(original);
        diskIndex.put(className, hash);
        memCache.put(className, transformed);
        // write async on IO thread
        final byte[] copy = transformed.clone();
        ThreadPoolManager.submitIO(() -> writeToDisk(className, copy));
        dirty = true;
    }

    // ── Save index ────────────────────────────────────────────────────────────

    public static void saveIndex() {
        if (!dirty) return;
        try {
            CACHE_DIR.mkdirs();
            try (ObjectOutputStream oos = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(CACHE_INDEX), 131072))) {
                oos.writeObject(CACHE_VERSION);
                // Writes a HashMap snapshot, which initialize reads back as a Map.
                oos.writeObject(new HashMap<>(diskIndex));
            }
            JLFLogger.info(String.format("Cache index saved. Hits=%d Misses=%d Total=%d",
                    hits, misses, diskIndex.size()));
        } catch (Exception e) {
            JLFLogger.warn("Could not save cache index: " + e.getMessage());
        }
    }

    // ── Disk helpers ─────────────────────────────────────────────────────────

    private static void writeToDisk(String className, byte[] data) {
        // Failures are swallowed; a file that was never written later shows up as a miss in
        // getCached.
        try {
            File f = cacheFile(className);
            // Creates the package-path directories that cacheFile implies.
            f.getParentFile().mkdirs();
            try (GZIPOutputStream gz = new GZIPOutputStream(
                    new BufferedOutputStream(new FileOutputStream(f), 32768))) {
                gz.write(data);
            }
        } catch (Exception ignored) {}
    }

    private static byte[] readFromDisk(String className) {
        File f = cacheFile(className);
        if (!f.exists()) return null;
        try (GZIPInputStream gz = new GZIPInputStream(
                new BufferedInputStream(new FileInputStream(f), 32768))) {
            return toByteArray(gz);
        } catch (Exception e) { return null; }
    }

    private static void deleteDiskEntry(String className) {
        cacheFile(className).delete();
    }

    private static void clearDiskCache() {
        diskIndex.clear();
        memCache.clear();
        deleteDir(BYTECODE_DIR);
        // Recreated right away so writes that follow find the directory.
        BYTECODE_DIR.mkdirs();
    }

    private static File cacheFile(String className) {
        // For example, net.minecraft.block.Block maps to bytecode/net/minecraft/block/Block.jlfc.
        return new File(BYTECODE_DIR, className.replace('.', File.separatorChar) + ".jlfc");
    }

    private static String md5(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(bytes);
            StringBuilder sb = new StringBuilder(32);
            // The 16 digest bytes become 32 lowercase hex characters.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Used only if MD5 is unavailable; it hashes the array contents into a shorter hex
            // string.
            return Integer.toHexString(Arrays.hashCode(bytes));
        }
    }

    private static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(8192);
        byte[] tmp = new byte[8192];
        int n;
        while ((n = is.read(tmp)) != -1) buf.write(tmp, 0, n);
        return buf.toByteArray();
    }

    /**
     * Deletes files and subdirectories depth-first, then the directory itself, which must be empty
     * by then.
     */
    private static void deleteDir(File dir) {
        if (!dir.exists()) return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                if (c.isDirectory()) deleteDir(c); else c.delete();
            }
        }
        dir.delete();
    }

    public static int getCacheHits()   { return hits; }
    public static int getCacheMisses() { return misses; }
}
