// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder: only what Seed Renderer calls.
package net.minecraft.network.codec;

/** Writes a value to a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
