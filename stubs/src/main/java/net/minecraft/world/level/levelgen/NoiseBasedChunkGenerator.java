// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** Terrain from the settings' final density. Public and non-final: mods subclass it. */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    private DensitySampler.Bound density(RandomState randomState) {
        return randomState.getSampler(settings.value().noiseRouter().finalDensity()).bind(SamplerContext.EMPTY_UNCACHED);
    }

    /** 1 + the highest y with positive final density, scanned from the top (or the sea, for surface types). */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState randomState) {
        // The height accessor is ignored here: the scan covers only the settings' range, whereas
        // Minecraft clamps it to the level's range.
        NoiseSettings noise = settings.value().noiseSettings();
        DensitySampler.Bound density = density(randomState);
        int top = noise.minY();
        for (int y = noise.minY() + noise.height() - 1; y >= noise.minY(); y--) {
            if (density.sampleValue(x, y, z) > 0.0F) {
                top = y + 1;
                break;
            }
        }
        boolean fluid = type.countsFluid() && !settings.value().defaultFluid().isAir();
        return fluid ? Math.max(top, getSeaLevel()) : top;
    }

    /** Default block where the density is positive, default fluid below the sea, air elsewhere. */
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState) {
        NoiseGeneratorSettings s = settings.value();
        DensitySampler.Bound density = density(randomState);
        BlockState[] column = new BlockState[s.noiseSettings().height()];
        for (int i = 0; i < column.length; i++) {
            int y = s.noiseSettings().minY() + i;
            // Fluid here depends only on sea level. Minecraft's generator also runs aquifers, so
            // its caves below the sea can hold air or lava, and pockets above the sea can hold
            // water.
            column[i] = density.sampleValue(x, y, z) > 0.0F ? s.defaultBlock()
                    : y < s.seaLevel() ? s.defaultFluid() : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(s.noiseSettings().minY(), column);
    }
}
