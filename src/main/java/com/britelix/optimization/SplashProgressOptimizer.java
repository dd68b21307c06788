/*
 * Finds the FML SplashProgress singleton by reflection and forwards progress percentages and
 * status text to it, dropping updates that arrive within 50 ms of the last push. Progress is kept
 * as a step count out of a total, and the setters turn it into a percent before pushing. If the
 * class or instance is missing, or hooking fails, available stays false and every push returns at
 * once.
 */
package com.britelix.optimization;

import com.britelix.util.JLFLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashProgressOptimizer {

    private static Object splashInstance = null;
    private static Method setProgressMethod = null;
    private static Method setTextMethod = null;

    private static final AtomicInteger progress = new AtomicInteger(0);
    private static final AtomicInteger total = new AtomicInteger(100);
    /**
     * Milliseconds of the last push; 0 lets the next push through whatever the current time.
     */
    private static volatile long lastPush = 0L;
    private static final long INTERVAL = 50L; // only push updates every 50ms

    private static boolean available = false;
    private static boolean initialized = false;

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        try {
            Class<?> splashClass = Class.forName("cpw.mods.fml.client.SplashProgress");
            Field instanceField = splashClass.getDeclaredField("instance");
            instanceField.setAccessible(true);
            // Reading with a null target works because instance is a static field.
            splashInstance = instanceField.get(null);
            if (splashInstance == null) {
                JLFLogger.info("SplashProgress instance is null (headless/server?) - splash optimizer disabled.");
                return;
            }

            // grab the two methods we need, fail gracefully if not found
            try {
                setProgressMethod = splashClass.getDeclaredMethod("setProgress", int.class);
                setProgressMethod.setAccessible(true);
            } catch (NoSuchMethodException ignored) {}

            try {
                setTextMethod = splashClass.getDeclaredMethod("setDisplayText", String.class);
                setTextMethod.setAccessible(true);
            } catch (NoSuchMethodException ignored) {}

            // Set even when neither method was found; pushes then only advance lastPush.
            available = true;
            JLFLogger.info("SplashProgress hooked successfully.");

        } catch (ClassNotFoundException e) {
            // server side, no splash - thats fine
            JLFLogger.info("SplashProgress class not found (dedicated server?) - splash optimizer disabled.");
        } catch (Exception e) {
            JLFLogger.warn("SplashProgress hook failed: " + e.getMessage());
        }
    }

    public static void setTotal(int totalSteps) {
        // The floor of 1 keeps step from dividing by zero; setTotal(0) stores 1.
        total.set(Math.max(1, totalSteps));
    }

    public static void step() {
        int current = progress.incrementAndGet();
        // Float division and then truncation: step 3 of 8 gives 3/8*100 = 37.5, pushed as 37.
        int pct = (int) ((float) current / total.get() * 100f);
        pushIfDue(Math.min(pct, 100), null);
    }

    public static void setPercent(int pct) {
        // Stored unclamped as the matching step count, so the next step goes on from it and
        // getProgress can return values outside 0 to the total.
        progress.set(pct * total.get() / 100);
        pushIfDue(Math.min(Math.max(pct, 0), 100), null);
    }

    public static void setStatus(int pct, String message) {
        // With a total of 8, setStatus(50, message) sets progress to 4, then pushes 50 together
        // with the message.
        progress.set(pct * total.get() / 100);
        pushIfDue(Math.min(Math.max(pct, 0), 100), message);
    }

    public static void forceUpdate(int pct, String message) {
        // bypass the throttle for important milestones
        lastPush = 0;
        // Unlike setPercent, pct is passed on unclamped and the step count is left unchanged.
        pushIfDue(pct, message);
    }

    private static void pushIfDue(int pct, String message) {
        if (!available) return;
        long now = System.currentTimeMillis();
        if (now - lastPush < INTERVAL) return;
        // Stamped before the calls, so a failing invoke still holds off the next update for 50 ms.
        lastPush = now;

        if (setProgressMethod != null) {
            try { setProgressMethod.invoke(splashInstance, pct); }
            catch (Exception ignored) {}
        }
        if (message != null && setTextMethod != null) {
            try { setTextMethod.invoke(splashInstance, message); }
            catch (Exception ignored) {}
        }
    }

    public static boolean isAvailable() { return available; }
    /**
     * Returns the raw step count, not a percentage.
     */
    public static int getProgress() { return progress.get(); }
    public static int getTotal() { return total.get(); }
}
