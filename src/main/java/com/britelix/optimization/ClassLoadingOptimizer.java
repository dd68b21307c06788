/*
 * Reads the class-path URLs out of the context LaunchClassLoader through reflection, scans each
 * jar on the IO pool, and records in a shared map which jar file each class package came from. It
 * then logs the size of the loader's invalid-class set. Every failure is logged or swallowed, so
 * optimize never throws to its caller.
 */
package com.britelix.optimization;

import com.britelix.core.ThreadPoolManager;
import com.britelix.util.JLFLogger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.launchwrapper.LaunchClassLoader;

public class ClassLoadingOptimizer {

    /**
     * Keyed by dotted package name and valued by the jar's file name without its directory;
     * concurrent because many IO tasks write to it at once.
     */
    private static final Map<String, String> packageToJar = new ConcurrentHashMap<>(2048);

    public static void optimize() {
        JLFLogger.info("Optimizing class loading...");
        try {
            // If the context loader is not a LaunchClassLoader, the cast throws and the catch
            // below turns it into a warning.
            LaunchClassLoader lcl = (LaunchClassLoader) Thread.currentThread().getContextClassLoader();

            buildPackageIndex(lcl);
            logExceptionCacheSize(lcl);

            JLFLogger.info("Class loading optimized. Packages indexed: " + packageToJar.size());
        } catch (Exception e) {
            JLFLogger.warn("Class loading optimization failed: " + e.getMessage());
        }
    }

    private static void buildPackageIndex(LaunchClassLoader lcl) {
        try {
            // If the private ucp field or its getURLs method can't be found or opened, the
            // exception reaches the catch at the end and the index stays empty.
            Field ucpField = URLClassLoader.class.getDeclaredField("ucp");
            ucpField.setAccessible(true);
            Object ucp = ucpField.get(lcl);

            Method getURLs = ucp.getClass().getDeclaredMethod("getURLs");
            getURLs.setAccessible(true);
            URL[] urls = (URL[]) getURLs.invoke(ucp);

            JLFLogger.info("Indexing " + urls.length + " classpath entries...");

            // index each jar in parallel using the IO pool
            List<Future<?>> futures = new ArrayList<>();
            for (URL url : urls) {
                futures.add(ThreadPoolManager.submitIO(() -> indexJar(url)));
            }
            for (Future<?> f : futures) {
                // Futures are awaited in order, up to 10 seconds each; a timed-out task keeps
                // running and can still add packages after the count is logged.
                try { f.get(10, TimeUnit.SECONDS); } catch (Exception ignored) {}
            }

        } catch (Exception e) {
            JLFLogger.warn("Package index build failed: " + e.getMessage());
        }
    }

    private static void indexJar(URL url) {
        try {
            File file = new File(url.toURI());
            // Non-file URLs make toURI or the File constructor throw and are skipped by the outer
            // catch; directories and non-jar files return here.
            if (!file.exists() || !file.getName().endsWith(".jar")) return;

            try (ZipFile zf = new ZipFile(file)) {
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (name.endsWith(".class")) {
                        int lastSlash = name.lastIndexOf('/');
                        // No slash, or one at index 0, means no package, so default-package
                        // classes are skipped; a/b/C.class gives a.b.
                        if (lastSlash > 0) {
                            String pkg = name.substring(0, lastSlash).replace('/', '.');
                            // putIfAbsent: keep the first jar seen for each package
                            packageToJar.putIfAbsent(pkg, file.getName());
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // unreadable jars are silently skipped
        }
    }

    private static void logExceptionCacheSize(LaunchClassLoader lcl) {
        try {
            Field f = LaunchClassLoader.class.getDeclaredField("invalidClasses");
            f.setAccessible(true);
            Set<?> invalidClasses = (Set<?>) f.get(lcl);
            JLFLogger.info("Exception cache size: " + invalidClasses.size());
        } catch (Exception ignored) {}
    }
}
