// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction;

/** Buffers reused for volume sampling; buffers older than maxAge are dropped. */
public class DensityBufferPool {
    private final int maxAge;

    public DensityBufferPool(int maxAge) {
        this.maxAge = maxAge;
    }

    public int maxAge() {
        return maxAge;
    }
}
