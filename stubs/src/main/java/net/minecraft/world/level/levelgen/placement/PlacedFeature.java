// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** A feature with the modifiers that choose where it goes. */
@SuppressWarnings("rawtypes")
public record PlacedFeature(Holder<Feature> feature, List<PlacementModifier> placement) {
    /** Runs the modifiers from the origin and places the feature at every position they give. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        PlacementContext context = new PlacementContext(level, generator, Optional.of(this));
        List<BlockPos> positions = List.of(origin);
        for (PlacementModifier modifier : placement) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos pos : positions) {
                modifier.modify(context, random, pos, next::add);
            }
            positions = next;
        }
        boolean placed = false;
        for (BlockPos pos : positions) {
            placed |= feature.value().place(level, generator, random, pos);
        }
        return placed;
    }
}
