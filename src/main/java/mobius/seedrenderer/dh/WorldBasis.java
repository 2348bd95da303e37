package mobius.seedrenderer.dh;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The world being generated: the dimension, the world seed, and the registries,
 * chunk generator and random state the terrain is read from.
 */
public record WorldBasis(
        ResourceKey<Level> dimension,
        long seed,
        RegistryAccess registries,
        NoiseBasedChunkGenerator generator,
        RandomState randomState,
        ServerLevel level,
        Registry<Biome> renderBiomes) {

    public String dimensionName() {
        return dimension.identifier().toString();
    }

    public NoiseGeneratorSettings settings() {
        return generator.generatorSettings().value();
    }

    public BiomeSource biomeSource() {
        return generator.getBiomeSource();
    }

    /**
     * The hosted level, or else the client's current level. Null off-client or when
     * no client level is available.
     */
    public Level anyLevel() {
        // A hosted level is preferred; only a client-only basis falls back to the client's level.
        if (level != null) return level;
        // Catching LinkageError as well lets this return null where the client classes cannot be
        // linked.
        try {
            return ClientBiomes.level();
        } catch (RuntimeException | LinkageError notAClient) {
            return null;
        }
    }

    public boolean isOverworld() {
        return dimension.equals(Level.OVERWORLD);
    }

    public boolean isNether() {
        return dimension.equals(Level.NETHER);
    }

    public boolean isEnd() {
        return dimension.equals(Level.END);
    }

    /** The basis of a hosted server level, or null if its generator is not noise based. */
    public static WorldBasis of(ServerLevel level) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // Other generator kinds have no noise settings to read, so they produce no basis.
        if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator)) return null;
        // Hosted bases carry no render biome registry.
        return new WorldBasis(level.dimension(), level.getSeed(), level.registryAccess(),
                noiseGenerator, level.getChunkSource().randomState(), level, null);
    }

    /**
     * The basis of an entered seed in this client's worldgen registries: a fresh
     * generator and random state for the seed, with the live biome registry when
     * one is available. Null when the worldgen registries or the world type are
     * not loaded.
     */
    public static WorldBasis fromSeed(ResourceKey<Level> dimension, long seed, Identifier worldType) {
        RegistryAccess.Frozen own = ClientWorldgen.get();
        // Without the client's worldgen registries no generator can be built.
        if (own == null) return null;
        ResourceKey<NoiseGeneratorSettings> settingsKey =
                ResourceKey.create(Registries.NOISE_SETTINGS, worldType);
        // An unknown world type yields null rather than an exception.
        Holder<NoiseGeneratorSettings> settings = own.lookupOrThrow(Registries.NOISE_SETTINGS)
                .get(settingsKey).orElse(null);
        if (settings == null) return null;
        BiomeSource biomeSource = biomeSourceFor(dimension, own);
        if (biomeSource == null) return null;
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomeSource, settings);
        // Built from the entered seed, so the noise follows that seed and not any open world.
        RandomState randomState = RandomState.create(own.lookupOrThrow(Registries.NOISE), seed,
                settings.value());
        Registry<Biome> live = null;
        // The live biome registry is optional; off-client the basis keeps none.
        try {
            live = ClientBiomes.live();
        } catch (RuntimeException | LinkageError notAClient) {
            live = null;
        }
        // The level stays null, so hosted() is false and anyLevel() turns to the client.
        return new WorldBasis(dimension, seed, own, generator, randomState, null, live);
    }

    /** The preset biome source a fresh generator of this dimension uses. */
    private static BiomeSource biomeSourceFor(ResourceKey<Level> dimension, HolderLookup.Provider own) {
        HolderGetter<Biome> biomes = own.lookupOrThrow(Registries.BIOME);
        if (dimension.equals(Level.END)) return TheEndBiomeSource.create(biomes);
        // Every dimension except the Nether and the End, including custom ones, gets the overworld
        // preset.
        ResourceKey<MultiNoiseBiomeSourceParameterList> list = dimension.equals(Level.NETHER)
                ? MultiNoiseBiomeSourceParameterLists.NETHER
                : MultiNoiseBiomeSourceParameterLists.OVERWORLD;
        return MultiNoiseBiomeSource.createFromPreset(
                own.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST).getOrThrow(list));
    }

    /** True for a hosted level, false for a client-only seed-derived basis. */
    public boolean hosted() {
        return level != null;
    }
}
