// Stand-in for Minecraft's net.minecraft.world.level.biome.FeatureSorter: only what Seed Renderer calls.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class FeatureSorter {
    /** One decoration step: its features in order and each one's index. */
    public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
    }
}
