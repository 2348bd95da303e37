// Stand-in for Distant Horizons's com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector: only what Seed Renderer calls.
package com.seibel.distanthorizons.coreapi.DependencyInjection;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.util.HashMap;

public class WorldGeneratorInjector {
    public static final WorldGeneratorInjector INSTANCE = new WorldGeneratorInjector();

    /** One injector per level; guard with synchronized on the map. */
    public final HashMap<IDhApiLevelWrapper, OverrideInjector> worldGeneratorByLevelWrapper = new HashMap<>();

    /** The generator bound for this level, or null. */
    public IDhApiWorldGenerator get(IDhApiLevelWrapper level) {
        synchronized (worldGeneratorByLevelWrapper) {
            OverrideInjector injector = worldGeneratorByLevelWrapper.get(level);
            return injector == null ? null : injector.get(IDhApiWorldGenerator.class);
        }
    }
}
