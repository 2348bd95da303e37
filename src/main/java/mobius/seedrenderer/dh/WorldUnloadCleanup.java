/*
 * Clears per-world state when Distant Horizons reports a world unload, once register has
 * subscribed an instance. The handler resets the save guard, empties three world-bound stores and
 * the compat stand-down, then walks the injector's per-level generator map through a mixin
 * accessor. Every binding whose generator is a SeedWorldGenerator is unbound, closed and removed;
 * other bindings stay in place.
 */
package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiWorldUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.coreapi.DependencyInjection.OverrideInjector;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.mixin.dh.WorldGeneratorInjectorAccessor;

/**
 * Releases the world-bound state on world exit: resets the save guard, clears the
 * world-bound caches and closes any generator the injector still binds.
 */
public final class WorldUnloadCleanup extends DhApiWorldUnloadEvent {
    public static void register() {
        DhApiEventRegister.on(DhApiWorldUnloadEvent.class, new WorldUnloadCleanup());
    }

    @Override
    public void onWorldUnload(DhApiEventParam<DhApiWorldUnloadEvent.EventParam> event) {
        DurableSaveGuard.reset();
        AdjacencyCache.clear();
        CompleteSectionCache.clear();
        ReloadCoalescer.clear();
        WorldgenCompat.clearStandDown();
        dropGeneratorBindings();
    }

    /** Unbinds, closes and forgets every Seed Renderer generator the injector holds. */
    private static void dropGeneratorBindings() {
        try {
            HashMap<IDhApiLevelWrapper, OverrideInjector> byLevel = ((WorldGeneratorInjectorAccessor)
                    WorldGeneratorInjector.INSTANCE).seedgen$generatorsByLevel();
            int dropped = 0;
            // Holds the map's own monitor while iterating, so changes made under the same lock
            // cannot interleave with the walk.
            synchronized (byLevel) {
                Iterator<Map.Entry<IDhApiLevelWrapper, OverrideInjector>> entries =
                        byLevel.entrySet().iterator();
                while (entries.hasNext()) {
                    OverrideInjector injector = entries.next().getValue();
                    // Entries with a null injector are skipped and stay in the map.
                    if (injector == null) continue;
                    IDhApiWorldGenerator bound = injector.get(IDhApiWorldGenerator.class);
                    // Any other kind of generator is left bound and open.
                    if (bound instanceof SeedWorldGenerator generator) {
                        // Unbinding comes before close, so the injector stops handing out the
                        // generator before it shuts down; removal goes through the iterator, which
                        // avoids a ConcurrentModificationException.
                        injector.unbind(IDhApiWorldGenerator.class, bound);
                        generator.close();
                        entries.remove();
                        dropped++;
                    }
                }
            }
            if (dropped > 0) {
                SeedRenderer.LOGGER.info(
                        "Seed Renderer released {} world generator binding(s) as the world closed",
                        dropped);
            }
        } catch (RuntimeException | LinkageError differentBuild) {
            SeedRenderer.LOGGER.warn(
                    "Seed Renderer could not release its world generator bindings: {}",
                    differentBuild.toString());
        }
    }
}
