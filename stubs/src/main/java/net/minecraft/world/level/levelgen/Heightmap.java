// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column of a chunk: 1 + the highest block the type counts. */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether fluid counts as the surface. */
        public boolean countsFluid() {
            return this != OCEAN_FLOOR_WG && this != OCEAN_FLOOR;
        }

        /** Any block but air; fluids only where they count. */
        public boolean counts(BlockState state) {
            // In the game, OCEAN_FLOOR and MOTION_BLOCKING types skip blocks that don't block
            // motion.
            return !state.isAir() && (countsFluid() || !state.liquid());
        }
    }

    private final int[] firstAvailable = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 256; i++) {
            int y = chunk.getMinY() + chunk.getHeight() - 1;
            while (y >= chunk.getMinY() && !type.counts(chunk.getBlockState(cursor.set(i & 15, y, i >> 4)))) y--;
            firstAvailable[i] = y + 1;
        }
    }

    public int getFirstAvailable(int x, int z) {
        return firstAvailable[(z & 15) << 4 | (x & 15)];
    }
}
