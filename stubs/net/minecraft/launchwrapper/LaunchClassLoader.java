// Stand-in for launchwrapper's LaunchClassLoader: a URLClassLoader over the game's classpath and
// mods, with the two private caches that the mod reaches by reflection.
package net.minecraft.launchwrapper;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LaunchClassLoader extends URLClassLoader {
    /** Class names that failed to load. */
    private Set<String> invalidClasses = new HashSet<>(1000);
    /** Resource names known to be absent. */
    private Set<String> negativeResourceCache = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }
}
