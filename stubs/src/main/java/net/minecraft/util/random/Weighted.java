// Stand-in for Minecraft's net.minecraft.util.random.Weighted: only what Seed Renderer calls.
package net.minecraft.util.random;

/** A value with an integer weight. */
public record Weighted<T>(T value, int weight) {
}
