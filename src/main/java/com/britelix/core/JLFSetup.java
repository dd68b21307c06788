package com.britelix.core;

import com.britelix.util.JLFLogger;

import cpw.mods.fml.relauncher.IFMLCallHook;

import java.util.Map;

/**
 * Coremod call hook that starts the class cache preload at FML setup.
 */
public class JLFSetup implements IFMLCallHook {

    @Override
    public Void call() throws Exception {
        JLFLogger.info("JLF Setup phase running...");
        // Loads the index saved by the last run, so preload finds its entries.
        ClassCache.initialize();
        // Returns at once; the preload runs on an IO thread.
        ClassCache.preload();
        JLFLogger.info("JLF Setup phase done.");
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {}
}
