// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementModifier: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Turns one position into zero or more. */
public interface PlacementModifier {
    Codec<PlacementModifier> CODEC = Codec.unsupported("placement modifier");

    void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> out);
}
