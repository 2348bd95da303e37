// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TreeDecorator {
    public abstract void place(Context context);

    public record Context(WorldGenLevel level, BiConsumer<BlockPos, BlockState> setter, RandomSource random,
                          Set<BlockPos> logs, Set<BlockPos> leaves, Set<BlockPos> roots) {
    }
}
