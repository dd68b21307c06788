/*
 * Checks JLFConfig.init against the config text file. A missing file is created with every key at
 * its default and with each key's comment. Values already in the file are read, and ints outside
 * their range are clamped. Each test deletes the file first.
 */
package com.britelix.config;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JLFConfigTest {

    private final File file = new File("config/britelix.cfg");

    @Before
    public void removeFile() {
        file.delete();
    }

    @Test
    public void aNewFileGetsEveryKeyWithItsDefaultAndComment() throws IOException {
        JLFConfig.init(file);
        String text = read();
        // The eight boolean flags, all expected to default to true.
        for (String name : new String[] {"enableClassLoadingOptimizer", "enableTextureOptimizer",
                "enableResourceOptimizer", "enableSplashOptimizer", "enableBytecodeCache",
                "enableThreadedLoading", "enableJVMPrewarm", "enableWorldLoadOptimizer"}) {
            assertTrue(name, text.contains("B:" + name + "=true"));
        }
        assertTrue(text.contains("I:computeThreads=-1"));
        assertTrue(text.contains("I:ioThreads=-1"));
        assertTrue(text.contains("I:maxMemCacheMB=256"));
        assertTrue(text.contains("B:aggressiveCache=false"));
        // Comments are saved on their own line above their key.
        assertTrue(text.contains("# Max MB for the in-memory resource byte cache."));
    }

    @Test
    public void valuesInTheFileAreReadAndIntsOutOfRangeComeBackAsTheNearestBound() throws IOException {
        file.getParentFile().mkdirs();
        // computeThreads=500 is above its range and maxMemCacheMB=0 is below it; the asserts show
        // the bounds they are clamped to, 64 and 32.
        Files.write(file.toPath(), ("optimizations {\n    B:enableTextureOptimizer=false\n}\n"
                + "threads {\n    I:computeThreads=500\n}\ncache {\n    I:maxMemCacheMB=0\n}\n")
                .getBytes(StandardCharsets.UTF_8));
        JLFConfig.init(file);
        assertFalse(JLFConfig.enableTextureOptimizer);
        // A key missing from the file gets its default.
        assertTrue(JLFConfig.enableResourceOptimizer);
        assertEquals(64, JLFConfig.computeThreads);
        assertEquals(32, JLFConfig.maxMemCacheMB);
        // The clamped value is saved back to the file, so 500 no longer appears there.
        assertTrue(read().contains("I:computeThreads=64"));
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
