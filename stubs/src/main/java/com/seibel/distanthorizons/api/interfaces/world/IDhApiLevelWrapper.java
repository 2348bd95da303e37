// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiLevelWrapper {
    /** The Minecraft level. */
    Object getWrappedMcObject();
}
