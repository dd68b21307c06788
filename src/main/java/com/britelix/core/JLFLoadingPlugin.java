package com.britelix.core;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.util.Map;

/**
 * Coremod plugin named by FMLCorePlugin in the jar's manifest; FML runs its setup hook, JLFSetup,
 * before the game starts.
 */
public class JLFLoadingPlugin implements IFMLLoadingPlugin {

    /**
     * Null here, as in the other null methods, means no class transformers; only the setup hook
     * from getSetupClass does work.
     */
    @Override
    public String[] getASMTransformerClass() { return null; }

    @Override
    public String getModContainerClass() { return null; }

    @Override
    public String getSetupClass() { return JLFSetup.class.getName(); }

    @Override
    public void injectData(Map<String, Object> data) {}

    @Override
    public String getAccessTransformerClass() { return null; }
}
