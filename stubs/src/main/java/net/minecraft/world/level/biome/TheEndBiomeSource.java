// Stand-in for Minecraft's net.minecraft.world.level.biome.TheEndBiomeSource: only what Seed Renderer calls.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;

/** The central island within 64 chunks, else highlands, midlands, small islands or barrens by the island field. */
public class TheEndBiomeSource extends BiomeSource {
    private final Holder<Biome> end, highlands, midlands, islands, barrens;

    private TheEndBiomeSource(Holder<Biome> end, Holder<Biome> highlands, Holder<Biome> midlands, Holder<Biome> islands, Holder<Biome> barrens) {
        this.end = end;
        this.highlands = highlands;
        this.midlands = midlands;
        this.islands = islands;
        this.barrens = barrens;
    }

    public static TheEndBiomeSource create(HolderGetter<Biome> biomes) {
        return new TheEndBiomeSource(biomes.getOrThrow(Biomes.THE_END), biomes.getOrThrow(Biomes.END_HIGHLANDS),
                biomes.getOrThrow(Biomes.END_MIDLANDS), biomes.getOrThrow(Biomes.SMALL_END_ISLANDS), biomes.getOrThrow(Biomes.END_BARRENS));
    }

    public Set<Holder<Biome>> possibleBiomes() {
        return new LinkedHashSet<>(List.of(end, highlands, midlands, islands, barrens));
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        long chunkX = x >> 2, chunkZ = z >> 2;
        if (chunkX * chunkX + chunkZ * chunkZ <= 4096L) {
            return end;
        }
        // This stub reads erosion at the quart's corner block, while Minecraft reads it near the
        // middle of the chunk.
        double erosion = sampler.erosion().sampleValue(x << 2, 0, z << 2);
        return erosion > 0.25 ? highlands : erosion >= -0.0625 ? midlands : erosion < -0.21875 ? islands : barrens;
    }
}
