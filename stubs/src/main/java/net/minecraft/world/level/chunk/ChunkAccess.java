// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: only what Seed Renderer calls.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/** A chunk: its sections from the level's lowest y up, the status it reached and its heightmaps. */
public class ChunkAccess implements LevelHeightAccessor {
    private final ChunkPos pos;
    private final int minY;
    private final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private ChunkStatus status = ChunkStatus.EMPTY;

    public ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.pos = pos;
        this.minY = height.getMinY();
        this.sections = new LevelChunkSection[(height.getHeight() + 15) >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return sections.length << 4;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY() - minY;
        return y < 0 || y >= getHeight() ? Blocks.AIR.defaultBlockState()
                : sections[y >> 4].getBlockState(pos.getX(), y, pos.getZ());
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        int y = pos.getY() - minY;
        if (y >= 0 && y < getHeight()) sections[y >> 4].setBlockState(pos.getX(), y, pos.getZ(), state);
    }

    /** Recomputes every heightmap from the blocks. */
    public void primeHeightmaps() {
        for (Heightmap.Types type : Heightmap.Types.values()) heightmaps.put(type, new Heightmap(this, type));
    }

    /** The highest y the heightmap counts at this column (x, z in the world or the chunk), or minY - 1. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap map = heightmaps.get(type);
        return (map == null ? minY : map.getFirstAvailable(x & 15, z & 15)) - 1;
    }
}
