package com.britelix.proxy;

import com.britelix.optimization.SplashProgressOptimizer;

import cpw.mods.fml.common.event.FMLPreInitializationEvent;

/**
 * ClientProxy — client-side proxy.
 *
 * PreInit: initialises the SplashProgressOptimizer after the common pre-init.
 */
public class ClientProxy extends CommonProxy {

    @Override
    public void preInit(FMLPreInitializationEvent event) {
        // Common setup must run first so the splash optimizer starts after shared pre-init state
        // exists.
        super.preInit(event);
        SplashProgressOptimizer.initialize();
    }
}
