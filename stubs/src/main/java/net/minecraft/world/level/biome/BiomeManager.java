// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: only what Seed Renderer calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Block biomes from quart biomes; here the quart holding the block, without the game's fuzzing. */
public class BiomeManager {
    private final NoiseBiomeSource source;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource source, long biomeZoomSeed) {
        this.source = source;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /**
     * Not Minecraft's SHA-256 hash of the seed.
     */
    public static long obfuscateSeed(long seed) {
        long h = seed * 0x9E3779B97F4A7C15L;
        return h ^ h >>> 29;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}
