// Stand-in for Minecraft's net.minecraft.util.valueproviders.IntProvider: only what Seed Renderer calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** An int drawn from a random source, between its min and max. */
public interface IntProvider {
    int sample(RandomSource random);

    int getMinValue();

    int getMaxValue();

    /** Always {@code value}. */
    static IntProvider constant(int value) { return uniform(value, value); }

    /** Uniform in [min, max]. */
    static IntProvider uniform(int min, int max) {
        return new IntProvider() {
            // Unlike Minecraft, min == max draws nothing.
            public int sample(RandomSource random) { return min == max ? min : random.nextIntBetweenInclusive(min, max); }

            public int getMinValue() { return min; }

            public int getMaxValue() { return max; }
        };
    }
}
