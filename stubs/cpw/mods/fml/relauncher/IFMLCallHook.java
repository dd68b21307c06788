// Stand-in for FML's coremod setup hook: created from IFMLLoadingPlugin.getSetupClass, given the
// loader's data, then called once before the game starts.
package cpw.mods.fml.relauncher;

import java.util.Map;
import java.util.concurrent.Callable;

public interface IFMLCallHook extends Callable<Void> {
    void injectData(Map<String, Object> data);
}
