// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what Seed Renderer calls.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/** A level's generator, random state and the chunks asked for so far. */
public class ServerChunkCache {
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    final Map<Long, ChunkAccess> loaded = new ConcurrentHashMap<>();

    public ServerChunkCache(ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState structureState) {
        this.generator = generator;
        this.randomState = randomState;
        this.structureState = structureState;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return structureState;
    }

    /** The chunk if it was made to FULL already, else null. */
    public ChunkAccess getChunkNow(int x, int z) {
        ChunkAccess chunk = loaded.get(ChunkPos.pack(x, z));
        return chunk != null && chunk.getPersistedStatus().isOrAfter(ChunkStatus.FULL) ? chunk : null;
    }

    /** The chunk brought at least to {@code status}: TERRAIN fills it from the generator, FULL adds the surface. */
    public synchronized ChunkAccess getChunk(ServerLevel level, int x, int z, ChunkStatus status) {
        ChunkAccess chunk = loaded.computeIfAbsent(ChunkPos.pack(x, z), k -> new ChunkAccess(new ChunkPos(x, z), level));
        if (status.isOrAfter(ChunkStatus.TERRAIN) && !chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)) {
            generator.fillFromNoise(chunk, randomState);
            chunk.setPersistedStatus(ChunkStatus.TERRAIN);
        }
        // Only the surface is added on the way to FULL; the game also runs carvers, features and
        // lighting before a chunk counts as FULL.
        if (status.isOrAfter(ChunkStatus.FULL) && !chunk.getPersistedStatus().isOrAfter(ChunkStatus.FULL)) {
            generator.buildSurface(chunk, level::getBiome);
            chunk.setPersistedStatus(ChunkStatus.FULL);
        }
        return chunk;
    }

    /** How many chunks were made to FULL. */
    public int getLoadedChunksCount() {
        return (int) loaded.values().stream().filter(c -> c.getPersistedStatus().isOrAfter(ChunkStatus.FULL)).count();
    }
}
