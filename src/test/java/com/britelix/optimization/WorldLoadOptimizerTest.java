/*
 * Tests WorldLoadOptimizer's warming of region files around a spawn point and its chunk progress
 * count.
 */
package com.britelix.optimization;

import com.britelix.TestSupport;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class WorldLoadOptimizerTest {

    @Test
    public void warmRegionFilesReadsTheRegionsAroundSpawnThatExist() {
        File region = new File("world/region");
        region.mkdirs();
        // Directories cannot be read, so each region that is read logs a warning.
        new File(region, "r.-2.-2.mca").mkdir();
        new File(region, "r.1.1.mca").mkdir();
        List<String> log = TestSupport.captureLog();
        // With spawn at -1,-1, exactly one warning, naming r.-2.-2, shows that this region was
        // read and r.1.1 was not.
        WorldLoadOptimizer.warmRegionFiles("world", -1, -1);
        assertEquals(1, log.stream().filter(line -> line.startsWith("[JLF] Could not warm region")).count());
        assertEquals(1, log.stream().filter(line -> line.startsWith("[JLF] Could not warm region r.-2.-2:")).count());
    }

    @Test
    public void progressCountsChunksThatFailAndIsCompleteWithNothingQueued() {
        WorldLoadOptimizer.onWorldLoadStart("test");
        // With no chunk queued, progress is already 1.0.
        assertEquals(1.0f, WorldLoadOptimizer.getProgress(), 0f);
        WorldLoadOptimizer.loadChunkAsync(0, 0, (x, z) -> {});
        // A loader that throws still counts toward progress, so progress returns to 1.0 once both
        // chunks are done.
        WorldLoadOptimizer.loadChunkAsync(0, 1, (x, z) -> { throw new IOException("corrupt"); });
        // Waits for both queued chunks before reading progress.
        WorldLoadOptimizer.awaitAllChunks();
        assertEquals(1.0f, WorldLoadOptimizer.getProgress(), 0f);
    }
}
