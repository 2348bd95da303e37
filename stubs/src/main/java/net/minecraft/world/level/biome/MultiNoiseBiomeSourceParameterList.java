// Stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList: only what Seed Renderer calls.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;

/** A climate table: each biome at a temperature, humidity and continentalness (-1 sea, 1 land, 0 either). */
public record MultiNoiseBiomeSourceParameterList(List<Entry> entries) {
    public record Entry(float temperature, float humidity, float continentalness, Holder<Biome> biome) {
    }

    private static Entry entry(HolderGetter<Biome> biomes, ResourceKey<Biome> key, float t, float h, float c) {
        return new Entry(t, h, c, biomes.getOrThrow(key));
    }

    /** The stand-in Overworld table: a few land biomes by climate, and oceans by temperature. */
    public static MultiNoiseBiomeSourceParameterList overworld(HolderGetter<Biome> b) {
        return new MultiNoiseBiomeSourceParameterList(List.of(
                entry(b, Biomes.PLAINS, 0.0F, 0.0F, 1), entry(b, Biomes.DESERT, 0.7F, -0.6F, 1),
                entry(b, Biomes.SAVANNA, 0.5F, -0.2F, 1), entry(b, Biomes.JUNGLE, 0.6F, 0.6F, 1),
                entry(b, Biomes.SWAMP, 0.2F, 0.6F, 1), entry(b, Biomes.DARK_FOREST, 0.0F, 0.5F, 1),
                entry(b, Biomes.TAIGA, -0.4F, 0.2F, 1), entry(b, Biomes.SNOWY_PLAINS, -0.7F, -0.3F, 1),
                entry(b, Biomes.BADLANDS, 0.8F, -0.9F, 1), entry(b, Biomes.OCEAN, 0.0F, 0.0F, -1),
                entry(b, Biomes.WARM_OCEAN, 0.7F, 0.0F, -1), entry(b, Biomes.LUKEWARM_OCEAN, 0.35F, 0.0F, -1),
                entry(b, Biomes.FROZEN_OCEAN, -0.6F, 0.0F, -1)));
    }

    public static MultiNoiseBiomeSourceParameterList nether(HolderGetter<Biome> b) {
        return new MultiNoiseBiomeSourceParameterList(List.of(
                entry(b, Biomes.NETHER_WASTES, 0.0F, 0.0F, 0), entry(b, Biomes.SOUL_SAND_VALLEY, 0.0F, -0.5F, 0),
                entry(b, Biomes.CRIMSON_FOREST, 0.4F, 0.0F, 0), entry(b, Biomes.WARPED_FOREST, 0.0F, 0.5F, 0),
                entry(b, Biomes.BASALT_DELTAS, -0.5F, 0.0F, 0)));
    }

    /** The nearest entry to the climate; land and sea are told apart by the sign of continentalness. */
    public Holder<Biome> pick(double temperature, double humidity, double continentalness) {
        double c = Math.signum(continentalness);
        Entry best = entries.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (Entry e : entries) {
            double d = sq(e.temperature - temperature) + sq(e.humidity - humidity) + (e.continentalness == 0 ? 0 : 4 * sq(e.continentalness - c));
            if (d < bestDistance) {
                best = e;
                bestDistance = d;
            }
        }
        return best.biome;
    }

    private static double sq(double v) {
        return v * v;
    }
}
