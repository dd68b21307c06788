/*
 * Forge mod entry class whose lifecycle handlers start the loading optimizers and report their
 * results. preInit reads the config first, because every later step checks a JLFConfig flag. It
 * then registers the shutdown hook, hooks the class loader, starts each enabled optimizer and
 * finally hands off to the side-specific proxy. postInit saves the class-cache index, prints a
 * statistics box and schedules a delayed background cleanup. The server-starting and
 * server-started events mark the start and end of world-load timing in WorldLoadOptimizer.
 */
package com.britelix;

import com.britelix.config.JLFConfig;
import com.britelix.core.CachingClassLoader;
import com.britelix.core.ClassCache;
import com.britelix.core.JVMPrewarmer;
import com.britelix.core.ShutdownHook;
import com.britelix.core.ThreadPoolManager;
import com.britelix.optimization.ClassLoadingOptimizer;
import com.britelix.optimization.ResourcePackOptimizer;
import com.britelix.optimization.SplashProgressOptimizer;
import com.britelix.optimization.TextureOptimizer;
import com.britelix.optimization.WorldLoadOptimizer;
import com.britelix.proxy.CommonProxy;
import com.britelix.util.JLFLogger;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// ─────────────────────────────────────────────────────────────────────────────
//  BriteLix  –  Main Mod Class
//  Phases:
//    PREINIT  : config, optimizer init
//    INIT     : proxy init
//    POSTINIT : cleanup, stats
// ─────────────────────────────────────────────────────────────────────────────

@Mod(modid = Tags.MODID, name = Tags.MODNAME, version = Tags.VERSION, acceptedMinecraftVersions = "[1.7.10]")
public class BriteLix {

    /**
     * FML fills this field for the running side before any handler runs: ClientProxy on the
     * client, CommonProxy on a dedicated server.
     */
    @SidedProxy(clientSide = "com.britelix.proxy.ClientProxy", serverSide = "com.britelix.proxy.CommonProxy")
    public static CommonProxy proxy;

    /**
     * Set when FML initializes this class, so the total printed by printStats covers everything
     * from then until postInit, not just handler time.
     */
    private static long constructionTime = System.currentTimeMillis();

    // ── PREINIT ───────────────────────────────────────────────────────────────

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        final long start = System.currentTimeMillis();
        JLFLogger.info("=== Just Load Faster - PreInit ===");
        // Must come first: the flags tested below keep their built-in default of true until init
        // overwrites them from the file.
        JLFConfig.init(event.getSuggestedConfigurationFile());
        if (JLFConfig.enableJVMPrewarm) {
            JVMPrewarmer.prewarm();
        }

        // Registered whatever the flags say, so the class-cache index is still saved when the JVM
        // exits before postInit runs.
        ShutdownHook.register();
        CachingClassLoader.hookClassLoader();

        if (JLFConfig.enableClassLoadingOptimizer) {
            ClassLoadingOptimizer.optimize();
        }

        if (JLFConfig.enableTextureOptimizer) {
            TextureOptimizer.initialize();
        }
        if (JLFConfig.enableResourceOptimizer) {
            ResourcePackOptimizer.initialize();
            // Runs only with the resource optimizer on, and only after
            // ResourcePackOptimizer.initialize, since it feeds that optimizer.
            indexModJars(event);
        }
        if (JLFConfig.enableSplashOptimizer) {
            SplashProgressOptimizer.initialize();
        }

        // The proxy runs last, after the optimizers above have been started.
        proxy.preInit(event);
        JLFLogger.info("PreInit done in " + (System.currentTimeMillis() - start) + "ms");
    }

    // ── INIT ──────────────────────────────────────────────────────────────────

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        JLFLogger.info("=== Just Load Faster - Init ===");
        proxy.init(event);
    }

    // ── POSTINIT ──────────────────────────────────────────────────────────────

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        JLFLogger.info("=== Just Load Faster - PostInit ===");
        proxy.postInit(event);
        // Persists hashes recorded during this launch so the next launch can reuse them;
        // ShutdownHook calls saveIndex again at JVM exit.
        ClassCache.saveIndex();
        printStats();

        // Deferred post-load memory cleanup in the background
        ThreadPoolManager.scheduleBackground(() -> {
            // Runs about 5000 ms after postInit; dropping the texture cache before System.gc lets
            // the freed byte arrays be reclaimed in that collection.
            TextureOptimizer.clearCache();
            System.gc();
            JLFLogger.info("Post-load memory cleanup done.");
        }, 5000L);
    }

    // ── Server lifecycle ──────────────────────────────────────────────────────

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // Starts world-load timing under the label "server"; serverStarted closes it.
        WorldLoadOptimizer.onWorldLoadStart("server");
    }

    @Mod.EventHandler
    public void serverStarted(FMLServerStartedEvent event) {
        WorldLoadOptimizer.onWorldLoadComplete();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void indexModJars(FMLPreInitializationEvent event) {
        // A relative path, so it resolves against the working directory. The top level accepts
        // .jar and .zip, the 1.7.10 subfolder only .jar. For example, mods/a.jar, mods/b.zip,
        // mods/1.7.10/c.jar and mods/notes.txt give 3 files.
        File modsDir = new File("mods");
        if (!modsDir.exists()) return;
        File[] files = modsDir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) return;

        List<File> jars = new ArrayList<>();
        for (File f : files) {
            String n = f.getName();
            if (n.endsWith(".jar") || n.endsWith(".zip")) jars.add(f);
        }
        File versionDir = new File(modsDir, "1.7.10");
        if (versionDir.exists()) {
            File[] vFiles = versionDir.listFiles();
            if (vFiles != null) for (File f : vFiles) if (f.getName().endsWith(".jar")) jars.add(f);
        }
        // With no archives found, the resource optimizer is never called.
        if (!jars.isEmpty()) {
            JLFLogger.info("Indexing " + jars.size() + " mod JARs...");
            ResourcePackOptimizer.preIndexResourcePacks(jars);
        }
    }

    private void printStats() {
        long total = System.currentTimeMillis() - constructionTime;
        JLFLogger.info("╔══════════════════════════════════════════╗");
        JLFLogger.info("║     JUST LOAD FASTER  –  Statistics      ║");
        JLFLogger.info("╠══════════════════════════════════════════╣");
        JLFLogger.info("║  Total load time   : " + pad(total + "ms", 20) + "║");
        JLFLogger.info("║  Cache hits        : " + pad(ClassCache.getCacheHits() + "", 20) + "║");
        JLFLogger.info("║  Cache misses      : " + pad(ClassCache.getCacheMisses() + "", 20) + "║");
        JLFLogger.info("║  Resource entries  : " + pad(ResourcePackOptimizer.getCacheSize() + "", 20) + "║");
        JLFLogger.info("║  Texture entries   : " + pad(TextureOptimizer.getCacheSize() + "", 20) + "║");
        JLFLogger.info("╚══════════════════════════════════════════╝");
    }

    /**
     * Right-pads with spaces so the box's right border lines up. For example, "42ms" (4 chars)
     * gains 16 spaces to reach 20; strings already 20 or longer come back unchanged.
     */
    private String pad(String s, int width) {
        while (s.length() < width) s += " ";
        return s;
    }
}
