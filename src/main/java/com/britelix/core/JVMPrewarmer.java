/*
 * Runs fixed workloads over HashMap, ConcurrentHashMap, string building, CRC32 and array copying,
 * discarding every result, then logs the elapsed time. BriteLix.preInit calls prewarm only when
 * enableJVMPrewarm is set.
 */
package com.britelix.core;

import com.britelix.util.JLFLogger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class JVMPrewarmer {

    /** Fire dummy operations to encourage JIT compilation of hot paths. */
    public static void prewarm() {
        long t = System.currentTimeMillis();
        JLFLogger.info("Pre-warming JVM JIT...");
        warmHashMaps();
        warmStrings();
        warmZip();
        warmArrays();
        JLFLogger.info("JVM pre-warm done in " + (System.currentTimeMillis() - t) + "ms");
    }

    private static void warmHashMaps() {
        HashMap<String, Object> m = new HashMap<>(2048);
        // 10,000 puts followed by 10,000 gets on the same keys, so both paths run repeatedly.
        for (int i = 0; i < 10_000; i++) m.put("k" + i, i);
        for (int i = 0; i < 10_000; i++) m.get("k" + i);
        m.clear();
        ConcurrentHashMap<String, byte[]> c = new ConcurrentHashMap<>(2048);
        for (int i = 0; i < 5_000; i++) c.put("k" + i, new byte[4]);
        c.clear();
    }

    private static void warmStrings() {
        StringBuilder sb = new StringBuilder(256);
        for (int i = 0; i < 10_000; i++) {
            sb.setLength(0);
            // Builds names shaped like Minecraft class names, then runs the hashing, replace and
            // prefix checks that class lookups use.
            sb.append("net.minecraft.block.Block.").append(i);
            String s = sb.toString();
            s.hashCode();
            s.replace('.', '/');
            s.startsWith("net.minecraft.");
        }
    }

    private static void warmZip() {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[4096];
        // 200 CRC passes over a 4096-byte zero buffer.
        for (int i = 0; i < 200; i++) { crc.reset(); crc.update(buf); }
    }

    private static void warmArrays() {
        for (int i = 0; i < 50; i++) {
            byte[] b = new byte[8192];
            // 50 copies of 8192 bytes each into fresh arrays.
            System.arraycopy(b, 0, new byte[8192], 0, 8192);
        }
    }
}
