// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Gives a block state per position. */
public abstract class BlockStateProvider {
    public abstract BlockState getState(WorldGenLevel level, RandomSource random, BlockPos pos);
}
