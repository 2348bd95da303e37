// Stand-in for Mojang DFU's com.mojang.serialization.MapCodec: only what Seed Renderer calls.
package com.mojang.serialization;

/** A codec for the fields of an object; {@link #codec()} gives the whole-object codec. */
public interface MapCodec<A> {
    Codec<A> codec();
}
