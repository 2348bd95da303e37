// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only what Seed Renderer calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16 x 16 x 16 blocks: a palette and one byte per block, or no bytes while every block is the palette's first. */
public class LevelChunkSection {
    /**
     * Holds blocks only; the game's section also holds its biomes.
     */
    private final List<BlockState> palette = new ArrayList<>(List.of(Blocks.AIR.defaultBlockState()));
    private byte[] ids;

    public BlockState getBlockState(int x, int y, int z) {
        return palette.get(ids == null ? 0 : ids[index(x, y, z)] & 0xFF);
    }

    public void setBlockState(int x, int y, int z, BlockState state) {
        int id = palette.indexOf(state);
        if (id < 0) {
            id = palette.size();
            palette.add(state);
        }
        if (ids == null) {
            if (id == 0) return;
            ids = new byte[4096];
        }
        ids[index(x, y, z)] = (byte) id;
    }

    /** Every block becomes {@code state}. */
    public void fill(BlockState state) {
        palette.clear();
        palette.add(state);
        ids = null;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }
}
