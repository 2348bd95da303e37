// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: only what Seed Renderer calls.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public class Climate {
    /** The climate fields, bound to one sampler context; read at (x, 0, z). */
    public record Sampler(DensitySampler.Bound temperature, DensitySampler.Bound humidity,
                          DensitySampler.Bound continentalness, DensitySampler.Bound erosion) {
    }
}
