package com.britelix.proxy;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

/**
 * CommonProxy — proxy for both sides, and the dedicated server's.
 *
 * The shared optimizers are started by BriteLix itself; ClientProxy adds the client's.
 */
public class CommonProxy {

    /**
     * Each hook is empty, so a server run does only what BriteLix starts itself.
     */
    public void preInit(FMLPreInitializationEvent event) {}

    public void init(FMLInitializationEvent event) {}

    public void postInit(FMLPostInitializationEvent event) {}
}
