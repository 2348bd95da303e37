// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

public interface IClientLevelWrapper extends IDhApiLevelWrapper {
}
