// Stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSource: only what Seed Renderer calls.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;

/** Biomes from a climate table, read at the quart's corner block, y 0. */
public class MultiNoiseBiomeSource extends BiomeSource {
    private final MultiNoiseBiomeSourceParameterList parameters;

    private MultiNoiseBiomeSource(MultiNoiseBiomeSourceParameterList parameters) {
        this.parameters = parameters;
    }

    public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> preset) {
        return new MultiNoiseBiomeSource(preset.value());
    }

    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> all = new LinkedHashSet<>();
        parameters.entries().forEach(e -> all.add(e.biome()));
        return all;
    }

    /**
     * This stub ignores y and erosion, reading only three fields at block y 0, while Minecraft
     * samples every climate parameter at the quart's own height.
     */
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler s) {
        int bx = x << 2, bz = z << 2;
        return parameters.pick(s.temperature().sampleValue(bx, 0, bz), s.humidity().sampleValue(bx, 0, bz),
                s.continentalness().sampleValue(bx, 0, bz));
    }
}
