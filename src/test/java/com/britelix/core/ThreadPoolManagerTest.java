/*
 * Tests ThreadPoolManager in two ways. Its plain, IO and delayed submissions all run. A submit
 * made while another thread is still inside initialize waits for the pools instead of failing. The
 * second test loads its own copy of the classes, so its ThreadPoolManager starts uninitialized,
 * and it holds the first thread inside initialize until a latch opens.
 */
package com.britelix.core;

import com.britelix.TestSupport;

import org.junit.Test;

import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ThreadPoolManagerTest {

    @Test
    public void submitSubmitIOAndScheduleBackgroundRunTheirTasks() throws InterruptedException {
        // Reaches zero only after all three tasks have counted down.
        CountDownLatch ran = new CountDownLatch(3);
        ThreadPoolManager.submit(ran::countDown);
        ThreadPoolManager.submitIO(ran::countDown);
        ThreadPoolManager.scheduleBackground(ran::countDown, 10L);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    /** A second thread submits while the first is still building the pools at first use. */
    @Test
    public void aSubmitDuringFirstInitializeWaitsForThePools() throws Exception {
        CountDownLatch building = new CountDownLatch(1);
        CountDownLatch goOn = new CountDownLatch(1);
        // A new copy of the classes whose loading of the pools' thread factory pauses until goOn.
        ClassLoader loader = new URLClassLoader(TestSupport.classPath(),
                ClassLoader.getSystemClassLoader().getParent()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // ThreadPoolManager$1 is the name javac gives the first anonymous class in
                // ThreadPoolManager, so adding one above the factory would change which class this
                // pauses on.
                if (name.equals("com.britelix.core.ThreadPoolManager$1")) {
                    building.countDown();
                    try { goOn.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
                }
                return super.findClass(name);
            }
        };
        // Loaded through this loader so its static state is separate from the copy the first test
        // used.
        Class<?> pools = Class.forName(ThreadPoolManager.class.getName(), true, loader);
        Method initialize = pools.getMethod("initialize");
        Method submit = pools.getMethod("submit", Runnable.class);
        // The first thread's exceptions are ignored; only the second thread's result is checked.
        new Thread(() -> { try { initialize.invoke(null); } catch (Exception ignored) {} }).start();
        // After this, the first thread is paused inside initialize, before the pools exist.
        assertTrue(building.await(5, TimeUnit.SECONDS));

        CountDownLatch ran = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // invoke wraps whatever submit throws, so the catch stores its cause.
        Thread second = new Thread(() -> {
            try { submit.invoke(null, (Runnable) ran::countDown); }
            catch (Exception e) { failure.set(e.getCause()); }
        });
        second.start();
        // Gives the second thread time to enter submit while the first thread is still paused.
        Thread.sleep(100);
        goOn.countDown();
        second.join(5000);
        // A null failure means submit returned without an exception.
        assertNull(failure.get());
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
