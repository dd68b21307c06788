/*
 * Tests ResourcePackOptimizer's memory cache of jar resources. It also checks that a fresh copy of
 * the class holds them again after initialize and a second indexing of the same jars.
 */
package com.britelix.optimization;

import com.britelix.TestSupport;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ResourcePackOptimizerTest {

    private static List<File> jars() throws IOException {
        // 300 * 1024 = 307200 'x' characters; the test expects an entry this large to stay out of
        // memory while the three-byte lang file is held.
        String big = new String(new char[300 * 1024]).replace('\0', 'x');
        return Collections.singletonList(TestSupport.jar(new File("packs/a.jar"),
                "assets/a/lang/en_US.lang", "a=b", "assets/a/big.json", big));
    }

    @Test
    public void smallResourcesAreHeldUntilTheMemoryCacheIsCleared() throws IOException {
        // The jar is written again on each call, at packs/a.jar.
        ResourcePackOptimizer.preIndexResourcePacks(jars());
        assertArrayEquals("a=b".getBytes(StandardCharsets.UTF_8),
                ResourcePackOptimizer.getCachedResource("assets/a/lang/en_US.lang"));
        assertTrue(ResourcePackOptimizer.hasResource("assets/a/lang/en_US.lang"));
        assertFalse(ResourcePackOptimizer.hasResource("assets/a/big.json"));
        ResourcePackOptimizer.clearMemoryCache();
        // After clearing, the cache size is 0.
        assertEquals(0, ResourcePackOptimizer.getCacheSize());
    }

    @Test
    public void theNextStartHoldsTheResourcesOfJarsInTheSavedIndexAgain() throws Exception {
        List<File> jars = jars();
        ResourcePackOptimizer.preIndexResourcePacks(jars);

        // restart gives the class fresh static fields, so a hit there cannot come from the first
        // run's memory.
        Class<?> nextRun = TestSupport.restart().loadClass(ResourcePackOptimizer.class.getName());
        // On the fresh copy, initialize runs first and then the same jars are indexed.
        nextRun.getMethod("initialize").invoke(null);
        nextRun.getMethod("preIndexResourcePacks", List.class).invoke(null, jars);
        assertNotNull(nextRun.getMethod("getCachedResource", String.class).invoke(null, "assets/a/lang/en_US.lang"));
    }
}
