// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder: only what Seed Renderer calls.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
