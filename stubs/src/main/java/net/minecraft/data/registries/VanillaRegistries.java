// Stand-in for Minecraft's net.minecraft.data.registries.VanillaRegistries: only what Seed Renderer calls.
package net.minecraft.data.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * The built-in worldgen registries: every biome key of {@link Biomes}, the stand-in noise settings and climate tables,
 * the village and outpost structure sets, and empty registries for the rest. Built once, so each biome has one holder and one value.
 */
public class VanillaRegistries {
    private static RegistryAccess.Frozen built;

    public static synchronized HolderLookup.Provider createWorldLookup() {
        if (built == null) built = build();
        return built;
    }

    private static RegistryAccess.Frozen build() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        for (Field field : Biomes.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                try {
                    @SuppressWarnings("unchecked")
                    ResourceKey<Biome> key = (ResourceKey<Biome>) field.get(null);
                    biomes.register(key, new Biome(temperature(key.identifier().getPath())));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        MappedRegistry<NoiseGeneratorSettings> settings = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        settings.register(NoiseGeneratorSettings.OVERWORLD, NoiseGeneratorSettings.overworld(false));
        settings.register(NoiseGeneratorSettings.AMPLIFIED, NoiseGeneratorSettings.overworld(true));
        settings.register(NoiseGeneratorSettings.NETHER, NoiseGeneratorSettings.nether());
        settings.register(NoiseGeneratorSettings.END, NoiseGeneratorSettings.end());
        MappedRegistry<MultiNoiseBiomeSourceParameterList> lists = new MappedRegistry<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        lists.register(MultiNoiseBiomeSourceParameterLists.OVERWORLD, MultiNoiseBiomeSourceParameterList.overworld(biomes));
        lists.register(MultiNoiseBiomeSourceParameterLists.NETHER, MultiNoiseBiomeSourceParameterList.nether(biomes));
        // The two random-spread sets StructureValidation grades against; no structures in them, and no generator lists them.
        MappedRegistry<StructureSet> sets = new MappedRegistry<>(Registries.STRUCTURE_SET);
        RandomSpreadStructurePlacement villages = RandomSpreadStructurePlacement.villages();
        sets.register(ResourceKey.create(Registries.STRUCTURE_SET, Identifier.withDefaultNamespace("villages")), new StructureSet(List.of(), villages));
        sets.register(ResourceKey.create(Registries.STRUCTURE_SET, Identifier.withDefaultNamespace("pillager_outposts")),
                new StructureSet(List.of(), RandomSpreadStructurePlacement.outposts(villages)));
        // In the game the noise, density function, structure and placed feature registries hold
        // the vanilla entries; here they are empty, so getOrThrow on any key in them throws.
        return RegistryAccess.of(biomes, settings, lists, new MappedRegistry<>(Registries.NOISE),
                new MappedRegistry<>(Registries.DENSITY_FUNCTION), new MappedRegistry<>(Registries.MATERIAL_RULE),
                new MappedRegistry<>(Registries.MATERIAL_CONDITION), sets,
                new MappedRegistry<>(Registries.STRUCTURE), new MappedRegistry<>(Registries.PLACED_FEATURE),
                new MappedRegistry<>(Registries.FEATURE));
    }

    /** A constant base temperature by the biome's kind: cold below 0.15 snows, hot biomes 2. */
    private static float temperature(String path) {
        // The game reads each biome's temperature from that biome's own data; here the first
        // matching pattern wins, so snowy_taiga gets -0.5 before the taiga rule is tried.
        if (path.matches(".*(frozen|snowy|ice|jagged|grove).*")) return -0.5F;
        if (path.matches(".*(taiga|windswept|stony_peaks).*")) return 0.25F;
        if (path.matches(".*(desert|badlands|savanna|nether|basalt|crimson|warped|soul).*")) return 2.0F;
        if (path.matches(".*(ocean|river|end|island|barrens|highlands|midlands).*")) return 0.5F;
        return 0.8F;
    }
}
