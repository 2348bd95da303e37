// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what Seed Renderer calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A hosted level. Blocks are read from its chunks, made by the generator as they are asked for. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final StructureManager structureManager = new StructureManager();
    private final StructureTemplateManager templates = new StructureTemplateManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, ChunkGenerator generator, RandomState randomState) {
        this(server, dimension, Level.typeOf(dimension), seed, generator, randomState);
    }

    /** A level of a dimension type of its own (a modded dimension). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, long seed, ChunkGenerator generator, RandomState randomState) {
        super(dimension, type, server.registryAccess(), false);
        this.server = server;
        this.seed = seed;
        // The structure state gets an empty list of structure sets, so it has no placements,
        // unlike the game, which builds it from the registered sets.
        this.chunkSource = new ServerChunkCache(generator, randomState, new ChunkGeneratorStructureState(seed, List.of()));
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public boolean hasCeiling() {
        return dimensionType().hasCeiling();
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return templates;
    }

    /** The block of the FULL chunk, made first if need be, as the game loads a chunk to read it. */
    public BlockState getBlockState(BlockPos pos) {
        // No build-height check here; the game answers void air for a position outside the level's
        // height.
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, true).getBlockState(pos);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Samples the biome source directly at the quart cell, without the game's BiomeManager
        // jitter between cells.
        return chunkSource.getGenerator().getBiomeSource()
                .createResolver(chunkSource.randomState().createClimateSampler(SamplerContext.EMPTY_UNCACHED))
                .getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        ChunkAccess chunk = chunkSource.loaded.get(ChunkPos.pack(x, z));
        if (chunk != null && chunk.getPersistedStatus().isOrAfter(status)) return chunk;
        return create ? chunkSource.getChunk(this, x, z, status) : null;
    }
}
