// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only what Seed Renderer calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.synth.Noise;

/** A biome: a constant base temperature and (empty by default) feature lists. */
public class Biome {
    public static final Noise BIOME_INFO_NOISE = new Noise(2345L);

    private final float baseTemperature;
    private final BiomeGenerationSettings generationSettings;

    public Biome(float baseTemperature) {
        this(baseTemperature, BiomeGenerationSettings.EMPTY);
    }

    public Biome(float baseTemperature, BiomeGenerationSettings generationSettings) {
        this.baseTemperature = baseTemperature;
        this.generationSettings = generationSettings;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    /** The temperature at a height: colder by 0.00125 a block above 80 blocks over the sea. */
    public float getTemperature(BlockPos pos, int seaLevel) {
        // Minecraft also subtracts a noise term above seaLevel + 17; this stub does not.
        return baseTemperature - Math.max(0, pos.getY() - seaLevel - 17) * 0.00125F;
    }

    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return getTemperature(pos, seaLevel) < 0.15F;
    }

    public boolean shouldMeltFrozenOceanIcebergSlightly(BlockPos pos, int seaLevel) {
        return getTemperature(pos, seaLevel) > 0.1F;
    }
}
