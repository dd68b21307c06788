/*
 * Checks that the client proxy hooks SplashProgressOptimizer to the splash screen, and how its
 * pushes reach SplashProgress. A value above 100 is pushed as 100, and a push within 50 ms of the
 * last one is dropped unless forced.
 */
package com.britelix.optimization;

import com.britelix.proxy.ClientProxy;

import cpw.mods.fml.client.SplashProgress;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SplashProgressOptimizerTest {

    /**
     * Kept so the tests can read the last progress and text pushed.
     */
    private static SplashProgress splash;

    /** The client side has its splash screen up when the proxy runs. */
    @BeforeClass
    public static void clientStart() {
        // The splash instance must be set before ClientProxy.preInit, which is expected to make
        // the hook.
        splash = SplashProgress.instance = new SplashProgress();
        new ClientProxy().preInit(new FMLPreInitializationEvent(new File("config/britelix.cfg")));
    }

    @Test
    public void theClientProxyHooksTheSplashScreen() {
        assertTrue(SplashProgressOptimizer.isAvailable());
    }

    @Test
    public void pushesAreClampedAndAtMostOnePer50msUnlessForced() throws InterruptedException {
        SplashProgressOptimizer.setTotal(4);
        SplashProgressOptimizer.step();
        // setTotal(4) then one step gives 1 of 4, so 25.
        assertEquals(25, splash.progress);
        SplashProgressOptimizer.setStatus(150, "dropped");
        // Dropped, because it came straight after the step, within 50 ms; the text is still null.
        assertNull(splash.text);
        SplashProgressOptimizer.forceUpdate(50, "forced");
        assertEquals(50, splash.progress);
        assertEquals("forced", splash.text);
        Thread.sleep(60);
        // After 60 ms the window has passed, and 150 is pushed as 100.
        SplashProgressOptimizer.setStatus(150, "Loading");
        assertEquals(100, splash.progress);
        assertEquals("Loading", splash.text);
    }
}
