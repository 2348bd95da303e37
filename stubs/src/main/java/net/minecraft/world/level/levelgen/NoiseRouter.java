// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseRouter: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/** The density functions of a dimension. chunkSurfaceLevel is a block Y; 2-D fields are read at y 0. */
public record NoiseRouter(DensityFunction finalDensity, DensityFunction chunkSurfaceLevel, DensityFunction erosion,
                          DensityFunction temperature, DensityFunction vegetation, DensityFunction continents) {
    public Climate.Sampler createClimateSampler(RandomState.Samplers samplers) {
        return new Climate.Sampler(samplers.bind(temperature), samplers.bind(vegetation), samplers.bind(continents), samplers.bind(erosion));
    }
}
