// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.WeightedPlacedFeature: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record WeightedPlacedFeature(Holder<PlacedFeature> feature, float chance) {
}
