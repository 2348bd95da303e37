// Stand-in for Minecraft's net.minecraft.world.level.levelgen.LegacyRandomSource: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

import java.util.Random;

import net.minecraft.util.RandomSource;

/** The java.util.Random sequence. */
public class LegacyRandomSource implements RandomSource {
    /**
     * Calls from several threads just interleave here. Minecraft's class detects use from more
     * than one thread and throws.
     */
    private final Random random;

    public LegacyRandomSource(long seed) {
        this.random = new Random(seed);
    }

    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    public long nextLong() {
        return random.nextLong();
    }

    public int nextInt() {
        return random.nextInt();
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    public float nextFloat() {
        return random.nextFloat();
    }

    public double nextDouble() {
        return random.nextDouble();
    }

    public boolean nextBoolean() {
        return random.nextBoolean();
    }

    public RandomSource fork() {
        return new LegacyRandomSource(random.nextLong());
    }
}
