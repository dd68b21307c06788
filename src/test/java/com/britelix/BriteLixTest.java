/*
 * Runs the mod through the FML events on the server side and checks what it logs and what it
 * leaves behind. Before each test, a mods folder is built with jars, zips, a jar and a zip under
 * 1.7.10, and a text file. The config file is deleted, and a LaunchClassLoader over a.jar becomes
 * the thread's context loader. Each test calls TestSupport.captureLog before firing any event,
 * because the capture only holds messages logged after it is attached.
 */
package com.britelix;

import com.britelix.optimization.ClassLoadingOptimizer;
import com.britelix.optimization.ResourcePackOptimizer;
import com.britelix.proxy.CommonProxy;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BriteLixTest {

    private final File config = new File("config/britelix.cfg");
    /**
     * Kept in a field so the first test can read this loader's private negativeResourceCache by
     * reflection.
     */
    private LaunchClassLoader loader;

    /** A game folder whose mods/ holds jars, zips and other files, started on the server side. */
    @Before
    public void gameFolder() throws IOException {
        File mods = new File("mods");
        // Only this jar's URL goes into the loader below; the other archives exist only as files
        // in the folder.
        File modJar = TestSupport.jar(new File(mods, "a.jar"),
                "assets/a/lang/en_US.lang", "a=b", "com/example/A.class", "x");
        TestSupport.jar(new File(mods, "b.zip"), "pack.mcmeta", "{}");
        TestSupport.jar(new File(mods, "1.7.10/c.jar"), "c.json", "{}");
        TestSupport.jar(new File(mods, "1.7.10/d.zip"), "d.json", "{}");
        Files.write(new File(mods, "notes.txt").toPath(), new byte[] {1});
        config.delete();
        loader = new LaunchClassLoader(new URL[] {modJar.toURI().toURL()});
        // The mod is expected to find the LaunchClassLoader as the context loader; the third test
        // puts a different loader here to reach the failure branch.
        Thread.currentThread().setContextClassLoader(loader);
        // The server-side proxy is put in by hand, because nothing here loads the mod through
        // Launch.
        BriteLix.proxy = new CommonProxy();
    }

    @Test
    public void aServerSideRunIndexesTheModJarsAndPrintsStatistics() throws Exception {
        // Attached before the first event, so messages from every phase are kept.
        List<String> log = TestSupport.captureLog();
        BriteLix mod = new BriteLix();
        // The handlers are called in the same order that Launch.startMod fires its events.
        mod.preInit(new FMLPreInitializationEvent(config));
        mod.init(new FMLInitializationEvent());
        mod.postInit(new FMLPostInitializationEvent());
        mod.serverStarting(new FMLServerStartingEvent());
        mod.serverStarted(new FMLServerStartedEvent());

        assertTrue(log.contains("[JLF] Pre-warming JVM JIT..."));
        // negativeResourceCache is LaunchClassLoader's private set of resource names known to be
        // absent.
        Set<?> negativeCache = (Set<?>) TestSupport.field(LaunchClassLoader.class, loader, "negativeResourceCache");
        assertTrue(negativeCache.contains("javax.annotation.Nullable"));
        assertTrue(log.contains("[JLF] Class loading optimized. Packages indexed: 1"));
        // a.jar, b.zip and 1.7.10/c.jar; not notes.txt nor a zip in 1.7.10/
        assertTrue(log.contains("[JLF] Indexing 3 mod JARs..."));
        assertArrayEquals("a=b".getBytes(StandardCharsets.UTF_8),
                ResourcePackOptimizer.getCachedResource("assets/a/lang/en_US.lang"));
        // Matched exactly, padding and box characters included. The 4 matches the entries of the
        // three indexed archives: two in a.jar and one each in b.zip and 1.7.10/c.jar.
        assertTrue(log.contains("[JLF] ║  Resource entries  : 4                   ║"));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("[JLF] World 'server' loaded in ")));
    }

    @Test
    public void aDisabledFlagSwitchesItsOptimizerOff() throws Exception {
        config.getParentFile().mkdirs();
        // Turns off the resource optimizer and the prewarm in the optimizations category; every
        // other key is absent and keeps its default.
        Files.write(config.toPath(), "optimizations {\n    B:enableResourceOptimizer=false\n    B:enableJVMPrewarm=false\n}\n"
                .getBytes(StandardCharsets.UTF_8));
        List<String> log = TestSupport.captureLog();
        // Only preInit is called; the assertions show that indexing, prewarm and class loading all
        // happen in that phase.
        new BriteLix().preInit(new FMLPreInitializationEvent(config));
        assertFalse(log.stream().anyMatch(line -> line.startsWith("[JLF] Indexing 3")));
        assertFalse(log.contains("[JLF] Pre-warming JVM JIT..."));
        // enableClassLoadingOptimizer is not in the file, so it stays at its default of true and
        // this line still appears.
        assertTrue(log.contains("[JLF] Class loading optimized. Packages indexed: 1"));
    }

    @Test
    public void aContextLoaderThatIsNotTheLaunchClassLoaderIsLoggedNotThrown() {
        // The test class's own loader is not a LaunchClassLoader, which is the case under test.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        List<String> log = TestSupport.captureLog();
        // If optimize threw, the test would fail here; it expects a logged failure line instead.
        ClassLoadingOptimizer.optimize();
        assertTrue(log.stream().anyMatch(line -> line.startsWith("[JLF] Class loading optimization failed")));
    }
}
