// Stand-in for FML's coremod plugin interface: the class that a jar's manifest names as
// FMLCorePlugin, and the five methods FML calls on it before the game starts.
package cpw.mods.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin {
    String[] getASMTransformerClass();
    String getModContainerClass();
    String getSetupClass();
    void injectData(Map<String, Object> data);
    String getAccessTransformerClass();
}
