// Stand-in for Minecraft's net.minecraft.resources.RegistryDataLoader: only what Seed Renderer calls.
package net.minecraft.resources;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.server.packs.resources.ResourceManager;

/** Loads the dynamic (data pack) registries. */
public final class RegistryDataLoader {
    /** The worldgen registries a world needs. */
    public static final List<RegistryData<?>> WORLDGEN_REGISTRIES = List.of(
            new RegistryData<>(Registries.NOISE), new RegistryData<>(Registries.DENSITY_FUNCTION),
            new RegistryData<>(Registries.MATERIAL_CONDITION), new RegistryData<>(Registries.MATERIAL_RULE),
            new RegistryData<>(Registries.NOISE_SETTINGS), new RegistryData<>(Registries.BIOME),
            new RegistryData<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST),
            new RegistryData<>(Registries.FEATURE), new RegistryData<>(Registries.PLACED_FEATURE),
            new RegistryData<>(Registries.STRUCTURE), new RegistryData<>(Registries.STRUCTURE_SET));

    private RegistryDataLoader() {
    }

    /**
     * The stand-in reads no pack files: each requested registry is taken from the built-in worldgen registries
     * ({@link VanillaRegistries}), so a client rebuilds exactly what a stand-in server runs.
     */
    public static RegistryAccess.Frozen load(ResourceManager resources, List<HolderLookup.RegistryLookup<?>> statics,
            List<RegistryData<?>> registries) {
        // Both resources and statics are ignored here; the game's loader reads each pack's JSON
        // and resolves references through statics.
        HolderLookup.Provider vanilla = VanillaRegistries.createWorldLookup();
        List<Registry<?>> loaded = new ArrayList<>();
        for (RegistryData<?> data : registries) {
            vanilla.lookup(data.key()).ifPresent(lookup -> loaded.add((Registry<?>) lookup));
        }
        return RegistryAccess.of(loaded.toArray(Registry[]::new));
    }

    /** One dynamic registry to load. */
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key) {
    }
}
