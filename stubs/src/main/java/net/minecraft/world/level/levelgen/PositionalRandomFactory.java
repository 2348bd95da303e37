// Stand-in for Minecraft's net.minecraft.world.level.levelgen.PositionalRandomFactory: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** Makes a random source for each position or name, from two seed halves. */
public class PositionalRandomFactory {
    private final long lo;
    private final long hi;

    public PositionalRandomFactory(long lo, long hi) {
        this.lo = lo;
        this.hi = hi;
    }

    public RandomSource at(int x, int y, int z) {
        long h = (long) x * 3129871L ^ (long) z * 116129781L ^ y;
        h = h * h * 42317861L + h * 11L;
        return new XoroshiroRandomSource(lo ^ h >> 16, hi);
    }

}
