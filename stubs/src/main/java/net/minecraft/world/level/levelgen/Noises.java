// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Noises: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class Noises {
    public static final ResourceKey<NormalNoise.NoiseParameters> ICEBERG_SURFACE = key("iceberg_surface");
    public static final ResourceKey<NormalNoise.NoiseParameters> ICEBERG_PILLAR = key("iceberg_pillar");
    public static final ResourceKey<NormalNoise.NoiseParameters> ICEBERG_PILLAR_ROOF = key("iceberg_pillar_roof");

    private static ResourceKey<NormalNoise.NoiseParameters> key(String path) {
        return ResourceKey.create(Registries.NOISE, Identifier.withDefaultNamespace(path));
    }
}
