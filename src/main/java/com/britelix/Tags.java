/*
 * Holds the mod id, display name and version strings used by @Mod.
 */
package com.britelix;

public class Tags {
    public static final String MODID   = "britelix";
    public static final String MODNAME = "Just Load Faster";
    public static final String VERSION = "1.0.0";
}
