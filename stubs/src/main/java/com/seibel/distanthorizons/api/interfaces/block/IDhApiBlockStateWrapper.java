// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBlockStateWrapper {
    /** The Minecraft BlockState. */
    Object getWrappedMcObject();
}
