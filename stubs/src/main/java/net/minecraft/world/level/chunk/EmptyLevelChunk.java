// Stand-in for Minecraft's net.minecraft.world.level.chunk.EmptyLevelChunk: only what Seed Renderer calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** A chunk with nothing in it, all of one biome. */
public class EmptyLevelChunk extends ChunkAccess {
    private final Holder<Biome> biome;

    /**
     * Keeps blocks set; the game's drops them.
     */
    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(pos, level);
        this.biome = biome;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return biome;
    }
}
