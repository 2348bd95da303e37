// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;

public interface IBiomeWrapper extends IDhApiBiomeWrapper {
    /** Stable name this biome is saved under. */
    String getSerialString();
}
