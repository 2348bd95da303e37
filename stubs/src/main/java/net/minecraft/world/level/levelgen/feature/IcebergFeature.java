// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.IcebergFeature: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Inherits place, so places nothing, unlike the game's iceberg.
 */
public class IcebergFeature extends Feature<IcebergFeature> {
    public static final MapCodec<IcebergFeature> CODEC = codecOf("iceberg");

    private final BlockState state;

    public IcebergFeature(BlockState state) {
        this.state = state;
    }

    public MapCodec<IcebergFeature> codec() {
        return CODEC;
    }

    public BlockState state() {
        return state;
    }
}
