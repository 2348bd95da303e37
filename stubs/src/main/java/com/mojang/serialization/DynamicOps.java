// Stand-in for Mojang DFU's com.mojang.serialization.DynamicOps: only what Seed Renderer calls.
package com.mojang.serialization;

/** A serialised form {@code T} that codecs write to and read from. */
public interface DynamicOps<T> {
    T empty();
}
