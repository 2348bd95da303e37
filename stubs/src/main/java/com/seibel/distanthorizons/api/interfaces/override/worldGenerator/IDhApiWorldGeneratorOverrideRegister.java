// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGeneratorOverrideRegister: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

public interface IDhApiWorldGeneratorOverrideRegister {
    void registerWorldGeneratorOverride(IDhApiLevelWrapper level, IDhApiWorldGenerator generator);
}
