/*
 * Loads a Forge Configuration file into public static fields that other classes read directly. The
 * field initializers match the defaults passed to cfg, so a field keeps its default whenever
 * loading fails before that field is assigned. Nothing should read these fields before init has
 * run; BriteLix.preInit calls init as its first step.
 */
package com.britelix.config;

import com.britelix.util.JLFLogger;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/**
 * Holds only static state; the private constructor blocks instances.
 */
public final class JLFConfig {

    // ── Flags (must be non-final – written in init()) ────────────────────────
    public static boolean enableClassLoadingOptimizer = true;
    public static boolean enableTextureOptimizer      = true;
    public static boolean enableResourceOptimizer     = true;
    public static boolean enableSplashOptimizer       = true;
    public static boolean enableBytecodeCache         = true;
    public static boolean enableThreadedLoading       = true;
    public static boolean enableJVMPrewarm            = true;
    public static boolean enableWorldLoadOptimizer    = true;

    // ── Threading ─────────────────────────────────────────────────────────────
    public static int computeThreads = -1;
    /**
     * Written by init with -1 as the lowest allowed value.
     */
    public static int ioThreads      = -1;

    // ── Cache ─────────────────────────────────────────────────────────────────
    public static int     maxMemCacheMB   = 256;
    /**
     * Read as a plain flag. Unlike maxMemCacheMB, it has no range.
     */
    public static boolean aggressiveCache = false;

    private JLFConfig() {}

    public static void init(File file) {
        Configuration cfg = new Configuration(file);
        try {
            // A missing file loads as empty, so every get call below falls back to its default and
            // adds the key.
            cfg.load();

            // Each getBoolean returns the stored value or, when the key is absent, records the
            // default, which marks the config as changed.
            enableClassLoadingOptimizer = cfg.getBoolean("enableClassLoadingOptimizer", "optimizations", true,
                    "Build a package→jar index to speed up class lookup.");
            enableTextureOptimizer      = cfg.getBoolean("enableTextureOptimizer", "optimizations", true,
                    "Decode textures in parallel during load.");
            enableResourceOptimizer     = cfg.getBoolean("enableResourceOptimizer", "optimizations", true,
                    "Pre-index all mod JAR resources.");
            enableSplashOptimizer       = cfg.getBoolean("enableSplashOptimizer", "optimizations", true,
                    "Throttle splash screen updates to reduce lock contention.");
            enableBytecodeCache         = cfg.getBoolean("enableBytecodeCache", "optimizations", true,
                    "Cache transformed class bytes to disk. Huge speedup on 2nd+ launch.");
            enableThreadedLoading       = cfg.getBoolean("enableThreadedLoading", "optimizations", true,
                    "Use multiple threads for loading operations.");
            enableJVMPrewarm            = cfg.getBoolean("enableJVMPrewarm", "optimizations", true,
                    "Run dummy code early to encourage JIT compilation of hot paths.");
            enableWorldLoadOptimizer    = cfg.getBoolean("enableWorldLoadOptimizer", "optimizations", true,
                    "Pre-read region files into OS page cache before MC requests them.");

            // Passes -1 and 64 as the allowed range; ioThreads below uses -1 to 128.
            computeThreads  = cfg.getInt("computeThreads", "threads", -1, -1, 64,
                    "Compute thread count. -1 = auto (cpuCount - 1).");
            ioThreads       = cfg.getInt("ioThreads", "threads", -1, -1, 128,
                    "IO thread count. -1 = auto (cpuCount * 2).");

            // Passes 32 to 8192 as the range, so this value is never below 32 MB.
            maxMemCacheMB   = cfg.getInt("maxMemCacheMB", "cache", 256, 32, 8192,
                    "Max MB for the in-memory resource byte cache.");
            aggressiveCache = cfg.getBoolean("aggressiveCache", "cache", false,
                    "Cache even larger files in memory. Uses more RAM but faster.");

        } catch (Exception e) {
            // Fields assigned before the failure keep their loaded values and the rest keep their
            // defaults.
            JLFLogger.warn("Config error, using defaults: " + e.getMessage());
        } finally {
            // Saves only when keys were added or changed, so a first run writes a complete file
            // even if an error stopped loading part-way.
            if (cfg.hasChanged()) cfg.save();
        }

        JLFLogger.info("Config loaded from " + file.getName());
        logConfig();
    }

    /**
     * Logs only the eight feature flags; thread counts and cache settings are not printed.
     */
    private static void logConfig() {
        JLFLogger.info("  classLoading=" + enableClassLoadingOptimizer
                + " textures="   + enableTextureOptimizer
                + " resources="  + enableResourceOptimizer
                + " splash="     + enableSplashOptimizer
                + " bytecache="  + enableBytecodeCache
                + " threads="    + enableThreadedLoading
                + " prewarm="    + enableJVMPrewarm
                + " worldload="  + enableWorldLoadOptimizer);
    }
}
