// Stand-in for Minecraft's net.minecraft.util.Interval: only what Seed Renderer calls.
package net.minecraft.util;

/** A closed range of values; a constant has {@code min() == max()}. */
public record Interval(double min, double max) {
    public static Interval of(double value) { return new Interval(value, value); }

    public boolean isConstant() { return min == max; }
}
