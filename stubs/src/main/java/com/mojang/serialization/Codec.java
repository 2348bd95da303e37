// Stand-in for Mojang DFU's com.mojang.serialization.Codec: only what Seed Renderer calls.
package com.mojang.serialization;

/** Turns an {@code A} into a serialised form and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A codec that cannot serialise its type: every call is an error, never a throw. */
    static <A> Codec<A> unsupported(String what) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.error(() -> "Cannot encode " + what);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return DataResult.error(() -> "Cannot decode " + what);
            }
        };
    }
}
