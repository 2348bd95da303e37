// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.api.external.DhApiWorldGeneratorOverrideRegister: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.api.external;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGeneratorOverrideRegister;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.coreapi.DependencyInjection.OverrideInjector;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import java.util.HashMap;

/** Binds a level's generator in WorldGeneratorInjector.INSTANCE, replacing an earlier one. */
public final class DhApiWorldGeneratorOverrideRegister implements IDhApiWorldGeneratorOverrideRegister {
    @Override
    public void registerWorldGeneratorOverride(IDhApiLevelWrapper level, IDhApiWorldGenerator generator) {
        if (level == null || generator == null) throw new IllegalArgumentException("level and generator are required");
        HashMap<IDhApiLevelWrapper, OverrideInjector> byLevel = WorldGeneratorInjector.INSTANCE.worldGeneratorByLevelWrapper;
        synchronized (byLevel) {
            byLevel.computeIfAbsent(level, l -> new OverrideInjector()).bind(IDhApiWorldGenerator.class, generator);
        }
    }
}
