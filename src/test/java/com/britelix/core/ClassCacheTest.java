/*
 * Tests ClassCache in two ways. A transformed class is returned only for the same original bytes.
 * A cache saved by one run is preloaded by JLFSetup in a fresh copy of the classes.
 */
package com.britelix.core;

import com.britelix.TestSupport;

import org.junit.Test;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClassCacheTest {

    private static final byte[] ORIGINAL = {1, 2, 3};
    private static final byte[] TRANSFORMED = {9, 8};

    @Test
    public void aHitNeedsTheSameOriginalAndAChangedOneRemovesTheEntry() {
        ClassCache.putCached("net.minecraft.A", ORIGINAL, TRANSFORMED);
        assertArrayEquals(TRANSFORMED, ClassCache.getCached("net.minecraft.A", ORIGINAL));
        assertNull(ClassCache.getCached("net.minecraft.A", new byte[] {1, 2, 4}));
        // The miss with {1, 2, 4} removed the entry, so even the original bytes now miss.
        assertNull(ClassCache.getCached("net.minecraft.A", ORIGINAL));
    }

    @Test(timeout = 20000)
    public void theSetupHookLoadsAndPreloadsTheCacheSavedByTheLastRun() throws Exception {
        ClassCache.putCached("net.minecraft.B", ORIGINAL, TRANSFORMED);
        // The entry file may not be written yet when putCached returns, so the test polls until it
        // has bytes and only then saves the index.
        File entry = new File("jlf_cache/bytecode/net/minecraft/B.jlfc");
        while (entry.length() == 0) Thread.sleep(10);
        ClassCache.saveIndex();

        // restart gives new static state, as the game's next start would; the setup hook is then
        // called the way FML calls it.
        ClassLoader nextRun = TestSupport.restart();
        ((Callable<?>) nextRun.loadClass(JLFSetup.class.getName()).newInstance()).call();
        Map<?, ?> memory = (Map<?, ?>) TestSupport.field(nextRun.loadClass(ClassCache.class.getName()), null, "memCache");
        // Preloading may finish after call returns, so memCache is polled up to 100 times at 50
        // ms, about 5 seconds in all.
        for (int i = 0; i < 100 && !memory.containsKey("net.minecraft.B"); i++) Thread.sleep(50);
        assertTrue(memory.containsKey("net.minecraft.B"));
    }
}
