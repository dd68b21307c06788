/*
 * Checks that calling ShutdownHook.run directly writes jlf_cache/index.dat once a class has been
 * cached.
 */
package com.britelix.core;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertTrue;

public class ShutdownHookTest {

    @Test
    public void runningItSavesTheClassCacheIndex() {
        File index = new File("jlf_cache/index.dat");
        index.delete();
        ClassCache.putCached("net.minecraft.C", new byte[] {1}, new byte[] {2});
        new ShutdownHook().run();
        assertTrue(index.exists());
    }
}
