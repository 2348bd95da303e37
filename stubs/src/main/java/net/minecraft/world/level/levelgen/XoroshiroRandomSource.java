// Stand-in for Minecraft's net.minecraft.world.level.levelgen.XoroshiroRandomSource: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** xoroshiro128++ seeded through a 64-bit mix. */
public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;

    public XoroshiroRandomSource(long seed) {
        setSeed(seed);
    }

    public XoroshiroRandomSource(long lo, long hi) {
        this.lo = lo;
        // Only hi is replaced for an all-zero state here, and lo stays 0; the game's generator
        // replaces both halves.
        this.hi = lo == 0 && hi == 0 ? 0x9E3779B97F4A7C15L : hi;
    }

    static long mix(long z) {
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        return z ^ z >>> 31;
    }

    public void setSeed(long seed) {
        long s = seed ^ 0x6A09E667F3BCC909L;
        lo = mix(s);
        hi = mix(s + 0x9E3779B97F4A7C15L);
    }

    public long nextLong() {
        long l = lo, h = hi;
        long result = Long.rotateLeft(l + h, 17) + l;
        h ^= l;
        lo = Long.rotateLeft(l, 49) ^ h ^ h << 21;
        hi = Long.rotateLeft(h, 28);
        return result;
    }

    public RandomSource fork() {
        return new XoroshiroRandomSource(nextLong(), nextLong());
    }

    public PositionalRandomFactory forkPositional() {
        return new PositionalRandomFactory(nextLong(), nextLong());
    }
}
