// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A feature holding its own settings. Its codec names its type; encoding answers with an error. */
public abstract class Feature<F extends Feature<F>> {
    @SuppressWarnings("rawtypes")
    public static final Codec<Feature> DIRECT_CODEC = Codec.unsupported("feature");

    /** The codec its type is registered under. */
    public abstract MapCodec<F> codec();

    /** Places nothing by default. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Always false here; Minecraft's features place blocks and report success.
        return false;
    }

    static <F> MapCodec<F> codecOf(String type) {
        Codec<F> codec = Codec.unsupported(type);
        return () -> codec;
    }
}
