// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.world.IDhClientWorld: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.world;

import com.seibel.distanthorizons.core.level.IDhLevel;

public interface IDhClientWorld {
    Iterable<IDhLevel> getAllLoadedLevels();
}
