// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.RandomSelectorFeature: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Tries each feature by its chance, else the default. */
public class RandomSelectorFeature extends Feature<RandomSelectorFeature> {
    public static final MapCodec<RandomSelectorFeature> CODEC = codecOf("random_selector");

    private final List<WeightedPlacedFeature> features;
    private final Holder<PlacedFeature> defaultFeature;

    /**
     * Place is inherited, so nothing is placed, though the game's selector does place its pick.
     */
    public RandomSelectorFeature(List<WeightedPlacedFeature> features, Holder<PlacedFeature> defaultFeature) {
        this.features = features;
        this.defaultFeature = defaultFeature;
    }

    public MapCodec<RandomSelectorFeature> codec() {
        return CODEC;
    }

    public List<WeightedPlacedFeature> features() {
        return features;
    }

    public Holder<PlacedFeature> defaultFeature() {
        return defaultFeature;
    }
}
