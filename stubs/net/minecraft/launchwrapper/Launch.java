// Stand-in for launchwrapper's Launch and FML's loader: starts the stand-in game on one side from
// the game folder (the working directory), doing their part for the coremods and mods in mods/ and
// no more.  Usage: Launch client|server
package net.minecraft.launchwrapper;

import cpw.mods.fml.client.SplashProgress;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.relauncher.IFMLCallHook;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Launch {

    public static void main(String[] args) throws Exception {
        boolean client = args.length > 0 && args[0].equals("client");
        File[] mods = new File("mods").listFiles((dir, name) -> name.endsWith(".jar"));
        if (mods == null) mods = new File[0];

        List<URL> sources = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            sources.add(new File(entry).toURI().toURL());
        }
        for (File mod : mods) sources.add(mod.toURI().toURL());
        LaunchClassLoader loader = new LaunchClassLoader(sources.toArray(new URL[0]));
        Thread.currentThread().setContextClassLoader(loader);
        if (client) SplashProgress.instance = new SplashProgress();

        for (File mod : mods) {
            try (JarFile jar = new JarFile(mod)) {
                Attributes attributes = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes();
                String plugin = attributes == null ? null : attributes.getValue("FMLCorePlugin");
                if (plugin == null) continue;
                IFMLLoadingPlugin loadingPlugin = (IFMLLoadingPlugin) loader.loadClass(plugin).newInstance();
                // Only the setup class is taken from the plugin here; the transformer, mod
                // container and access transformer classes it names are never asked for, unlike
                // FML, which registers them.
                String setupClass = loadingPlugin.getSetupClass();
                if (setupClass != null) {
                    IFMLCallHook setup = (IFMLCallHook) loader.loadClass(setupClass).newInstance();
                    // The hook gets an empty map here, unlike FML, which fills it with entries
                    // such as the class loader and the game folder.
                    setup.injectData(new HashMap<>());
                    setup.call();
                }
                if (!"true".equals(attributes.getValue("FMLCorePluginContainsFMLMod"))) continue;
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    if (!name.endsWith(".class")) continue;
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                    if (type.isAnnotationPresent(Mod.class)) startMod(type, loader, client);
                }
            }
        }
        // The game runs on for a while, then quits.
        Thread.sleep(6000);
        System.exit(0);
    }

    private static void startMod(Class<?> type, ClassLoader loader, boolean client) throws Exception {
        Object mod = type.newInstance();
        for (Field field : type.getDeclaredFields()) {
            SidedProxy proxy = field.getAnnotation(SidedProxy.class);
            if (proxy != null) field.set(mod, loader.loadClass(client ? proxy.clientSide() : proxy.serverSide()).newInstance());
        }
        String modid = type.getAnnotation(Mod.class).modid();
        Object[] events = {
            new FMLPreInitializationEvent(new File("config", modid + ".cfg")),
            new FMLInitializationEvent(),
            new FMLPostInitializationEvent(),
            new FMLServerStartingEvent(),
            new FMLServerStartedEvent(),
        };
        for (Object event : events) {
            for (Method handler : type.getMethods()) {
                if (handler.isAnnotationPresent(Mod.EventHandler.class)
                        && handler.getParameterTypes()[0] == event.getClass()) handler.invoke(mod, event);
            }
        }
    }
}
