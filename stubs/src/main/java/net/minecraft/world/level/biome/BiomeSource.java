// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: only what Seed Renderer calls.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;

/** Picks the biome at quart coordinates from the climate. */
public abstract class BiomeSource {
    public abstract Set<Holder<Biome>> possibleBiomes();

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> getNoiseBiome(x, y, z, sampler);
    }
}
