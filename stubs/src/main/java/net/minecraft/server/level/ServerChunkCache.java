// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what Seed Renderer calls.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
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

    /** The chunk if it was made already, else null. */
    public ChunkAccess getChunkNow(int x, int z) {
        return loaded.get(net.minecraft.world.level.ChunkPos.pack(x, z));
    }
}
