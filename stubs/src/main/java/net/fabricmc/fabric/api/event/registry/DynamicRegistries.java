// Stand-in for Fabric API's net.fabricmc.fabric.api.event.registry.DynamicRegistries: only what Seed Renderer calls.
package net.fabricmc.fabric.api.event.registry;

import java.util.List;

import net.minecraft.resources.RegistryDataLoader;

public final class DynamicRegistries {
    private DynamicRegistries() {
    }

    /** Fixed: the game's own worldgen registries, as no mod adds any. */
    public static List<RegistryDataLoader.RegistryData<?>> getDynamicRegistries() {
        return RegistryDataLoader.WORLDGEN_REGISTRIES;
    }
}
