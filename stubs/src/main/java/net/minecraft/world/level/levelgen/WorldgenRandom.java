// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldgenRandom: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A random source with the decoration, feature and large-feature seedings. */
public class WorldgenRandom implements RandomSource {
    private final RandomSource source;

    public WorldgenRandom(RandomSource source) {
        this.source = source;
    }

    public void setSeed(long seed) {
        source.setSeed(seed);
    }

    public long nextLong() {
        return source.nextLong();
    }

    public int nextInt() {
        return source.nextInt();
    }

    public int nextInt(int bound) {
        return source.nextInt(bound);
    }

    public boolean nextBoolean() {
        return source.nextBoolean();
    }

    public float nextFloat() {
        return source.nextFloat();
    }

    public double nextDouble() {
        return source.nextDouble();
    }

    public RandomSource fork() {
        return source.fork();
    }

    public long setDecorationSeed(long levelSeed, int minBlockX, int minBlockZ) {
        setSeed(levelSeed);
        long a = nextLong() | 1L;
        long b = nextLong() | 1L;
        long seed = (long) minBlockX * a + (long) minBlockZ * b ^ levelSeed;
        setSeed(seed);
        return seed;
    }

    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(decorationSeed + index + 10000L * step);
    }

    public void setLargeFeatureSeed(long levelSeed, int chunkX, int chunkZ) {
        setSeed(levelSeed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ levelSeed);
    }

    public void setLargeFeatureWithSalt(long levelSeed, int regionX, int regionZ, int salt) {
        setSeed((long) regionX * 341873128712L + (long) regionZ * 132897987541L + levelSeed + salt);
    }

    public enum Algorithm {
        LEGACY, XOROSHIRO;

        /**
         * Both constants give a XoroshiroRandomSource in this stub; in the game LEGACY gives a
         * LegacyRandomSource, a linear congruential generator.
         */
        public XoroshiroRandomSource newInstance(long seed) {
            return new XoroshiroRandomSource(seed);
        }
    }
}
