// Stand-in for Minecraft's net.minecraft.util.RandomSource: only what Seed Renderer calls.
package net.minecraft.util;

import java.util.Random;

/** A seeded random source. Implementations need only nextLong, setSeed and fork. */
public interface RandomSource {
    /** A java.util.Random-compatible (legacy) source. */
    static RandomSource create(long seed) { return new Legacy(seed); }

    /**
     * Seeds from nanoTime alone, while the game mixes in a changing uniquifier, so two sources
     * made at the same nanoTime share a seed here.
     */
    static RandomSource create() { return new Legacy(System.nanoTime()); }

    void setSeed(long seed);

    long nextLong();

    RandomSource fork();

    default int nextInt() { return (int) (nextLong() >>> 32); }

    default int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        return (int) (((nextLong() >>> 33) * bound) >>> 31);
    }

    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }

    default boolean nextBoolean() { return nextLong() < 0; }

    default float nextFloat() { return (nextLong() >>> 40) * 0x1.0p-24f; }

    default double nextDouble() { return (nextLong() >>> 11) * 0x1.0p-53; }

    default double nextGaussian() {
        double u = 1.0 - nextDouble();
        return Math.sqrt(-2.0 * Math.log(u)) * Math.cos(2.0 * Math.PI * nextDouble());
    }

    /** Backed by {@link java.util.Random}, whose sequence it keeps. */
    final class Legacy implements RandomSource {
        private final Random random;

        Legacy(long seed) { this.random = new Random(seed); }

        public void setSeed(long seed) { random.setSeed(seed); }

        public long nextLong() { return random.nextLong(); }

        public RandomSource fork() { return new Legacy(random.nextLong()); }

        public int nextInt() { return random.nextInt(); }

        public int nextInt(int bound) { return random.nextInt(bound); }

        public boolean nextBoolean() { return random.nextBoolean(); }

        public float nextFloat() { return random.nextFloat(); }

        public double nextDouble() { return random.nextDouble(); }

        public double nextGaussian() { return random.nextGaussian(); }
    }
}
