// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBiomeWrapper {
    /** The Minecraft Holder of the biome. */
    Object getWrappedMcObject();
}
