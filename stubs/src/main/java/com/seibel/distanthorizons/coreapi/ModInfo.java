// Stand-in for Distant Horizons's com.seibel.distanthorizons.coreapi.ModInfo: only what Seed Renderer calls.
package com.seibel.distanthorizons.coreapi;

public final class ModInfo {
    /** A compile-time constant: the mod reads it from the bytecode. */
    public static final String VERSION = "2.3.0-b-standin";

    private ModInfo() {}
}
