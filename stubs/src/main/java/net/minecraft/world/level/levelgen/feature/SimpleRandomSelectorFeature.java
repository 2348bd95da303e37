// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.SimpleRandomSelectorFeature: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Inherits place, so places nothing; the game's places one randomly chosen feature.
 */
public class SimpleRandomSelectorFeature extends Feature<SimpleRandomSelectorFeature> {
    public static final MapCodec<SimpleRandomSelectorFeature> CODEC = codecOf("simple_random_selector");

    private final HolderSet<PlacedFeature> features;

    public SimpleRandomSelectorFeature(HolderSet<PlacedFeature> features) {
        this.features = features;
    }

    public MapCodec<SimpleRandomSelectorFeature> codec() {
        return CODEC;
    }

    public HolderSet<PlacedFeature> features() {
        return features;
    }
}
