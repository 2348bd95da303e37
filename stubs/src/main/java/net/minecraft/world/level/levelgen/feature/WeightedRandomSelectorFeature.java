// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.WeightedRandomSelectorFeature: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class WeightedRandomSelectorFeature extends Feature<WeightedRandomSelectorFeature> {
    public static final MapCodec<WeightedRandomSelectorFeature> CODEC = codecOf("weighted_random_selector");

    private final WeightedList<Holder<PlacedFeature>> features;

    public WeightedRandomSelectorFeature(WeightedList<Holder<PlacedFeature>> features) {
        this.features = features;
    }

    public MapCodec<WeightedRandomSelectorFeature> codec() {
        return CODEC;
    }

    public WeightedList<Holder<PlacedFeature>> features() {
        return features;
    }
}
