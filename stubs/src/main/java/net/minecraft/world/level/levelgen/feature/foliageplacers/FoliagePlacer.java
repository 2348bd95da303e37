// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

public abstract class FoliagePlacer {
    /**
     * This codec errors on any decode or encode, unlike the game's, which dispatches on a foliage
     * placer type.
     */
    public static final Codec<FoliagePlacer> CODEC = Codec.unsupported("foliage placer");

    public abstract int foliageHeight(RandomSource random, int trunkHeight, TreeFeature tree);

    public abstract int foliageRadius(RandomSource random, int height);

    public abstract void createFoliage(WorldGenLevel level, FoliageSetter setter, RandomSource random, TreeFeature tree,
                                       int trunkHeight, FoliageAttachment attachment, int foliageHeight, int foliageRadius);

    public interface FoliageSetter {
        void set(BlockPos pos, BlockState state);

        boolean isSet(BlockPos pos);
    }

    public record FoliageAttachment(BlockPos pos, int radiusOffset, boolean doubleTrunk) {
    }
}
