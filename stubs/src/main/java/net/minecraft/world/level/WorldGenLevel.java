// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: only what Seed Renderer calls.
package net.minecraft.world.level;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.TickPriority;

/** The level a feature is placed into. An interface: the project stands in for it with a proxy. */
public interface WorldGenLevel extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft);

    boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> test);

    boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> test);

    boolean isEmptyBlock(BlockPos pos);

    RandomSource getRandom();

    BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos);

    int getHeight(Heightmap.Types type, int x, int z);

    BlockEntity getBlockEntity(BlockPos pos);

    <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type);

    boolean ensureCanWrite(BlockPos pos);

    boolean isClientSide();

    long getSeed();

    LevelTickAccess<Block> getBlockTicks();

    LevelTickAccess<Fluid> getFluidTicks();

    Holder<Biome> getBiome(BlockPos pos);

    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);

    RegistryAccess registryAccess();

    ServerLevel getLevel();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    MinecraftServer getServer();

    FeatureFlagSet enabledFeatures();

    DimensionType dimensionType();

    BiomeManager getBiomeManager();

    Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

    void scheduleTick(BlockPos pos, Block block, int delay);

    void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority);

    void scheduleTick(BlockPos pos, Fluid fluid, int delay);

    void scheduleTick(BlockPos pos, Fluid fluid, int delay, TickPriority priority);
}
