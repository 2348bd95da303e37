// Stand-in for Mojang DFU's com.mojang.serialization.DataResult: only what Seed Renderer calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** A value, or an error message. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return this.error == null ? Optional.ofNullable(this.value) : Optional.empty();
    }

    /** The value; an error goes to {@code onError} first. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        // An error always gives empty here, whereas DFU would return its partial value.
        if (this.error != null) {
            onError.accept(this.error.get());
        }
        return result();
    }
}
