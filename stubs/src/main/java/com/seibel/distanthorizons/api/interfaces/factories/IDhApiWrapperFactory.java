// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.factories;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

public interface IDhApiWrapperFactory {
    IDhApiBlockStateWrapper getAirBlockStateWrapper();

    /** objects[0] is a Minecraft BlockState. */
    IDhApiBlockStateWrapper getBlockStateWrapper(Object[] objects, IDhApiLevelWrapper level) throws ClassCastException;

    /** objects[0] is a Minecraft Holder of Biome. */
    IDhApiBiomeWrapper getBiomeWrapper(Object[] objects, IDhApiLevelWrapper level) throws ClassCastException;
}
