package com.britelix.core;

import com.britelix.util.JLFLogger;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.launchwrapper.LaunchClassLoader;

/**
 * Adds entries to the launch class loader's negative cache, which it checks first and answers as
 * not found.
 */
public class CachingClassLoader {

    private static boolean hooked = false;

    /**
     * Pre-populates the LaunchClassLoader's negative resource cache with entries
     * known to be absent.
     *
     * If the reflection fails for any reason it is caught and logged – the mod
     * continues to function without this hook.
     */
    public static void hookClassLoader() {
        // Guard flag is set before the attempt, so a failed hook is not retried.
        if (hooked) return;
        hooked = true;
        try {
            // Grab the Minecraft LaunchClassLoader from the current thread
            LaunchClassLoader lcl = (LaunchClassLoader)
                    Thread.currentThread().getContextClassLoader();

            // The negative cache is a private field reached via reflection.
            Field negField = LaunchClassLoader.class.getDeclaredField("negativeResourceCache");
            negField.setAccessible(true);
            Set<String> negCache = (Set<String>) negField.get(lcl);

            // Add well-known absent classes/resources
            String[] knownAbsent = {
                "org.apache.logging.log4j.core.impl.ThrowableProxy",
                "sun.reflect.ConstructorAccessorImpl",
                "sun.reflect.MethodAccessorImpl",
                "javax.annotation.Nullable",
                "javax.annotation.Nonnull",
            };
            // Every name added here is then reported missing by the loader even if it exists on
            // the classpath.
            for (String cls : knownAbsent) negCache.add(cls);

            JLFLogger.info("LaunchClassLoader hooked. Added "
                    + knownAbsent.length + " known-absent entries to negative cache.");
        } catch (Exception e) {
            JLFLogger.warn("LaunchClassLoader hook failed: " + e.getMessage());
        }
    }
}
