// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DensitySampler: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction;

/** A compiled density function. */
public interface DensitySampler {
    float sampleValue(SamplerContext context, int x, int y, int z);

    /** This sampler with its context fixed: every sample passes that same context. */
    default Bound bind(SamplerContext context) {
        return (x, y, z) -> sampleValue(context, x, y, z);
    }

    /** Fills the buffer one position at a time, x fastest, then z, then y. */
    static void sampleVolumeNaive(SamplerContext context, DensityBuffer out, DensityVolume volume, DensitySampler sampler) {
        int i = 0;
        for (int y = 0; y < volume.sizeY(); y++) {
            for (int z = 0; z < volume.sizeZ(); z++) {
                for (int x = 0; x < volume.sizeX(); x++) {
                    out.set(i++, sampler.sampleValue(context, volume.x() + x, volume.y() + y, volume.z() + z));
                }
            }
        }
    }

    interface Bound {
        float sampleValue(int x, int y, int z);
    }
}
