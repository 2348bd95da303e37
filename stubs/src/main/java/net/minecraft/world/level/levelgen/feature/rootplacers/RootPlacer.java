// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.rootplacers.RootPlacer: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature.rootplacers;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

public abstract class RootPlacer {
    /**
     * Gives origin unraised; the game lifts it by a sampled offset.
     */
    public BlockPos getTrunkOrigin(BlockPos origin, RandomSource random) {
        return origin;
    }

    public abstract boolean placeRoots(WorldGenLevel level, BiConsumer<BlockPos, BlockState> setter, RandomSource random,
                                       BlockPos origin, BlockPos trunkOrigin, TreeFeature tree);
}
