// Stand-in for Minecraft's net.minecraft.util.context.ContextMap: only what Seed Renderer calls.
package net.minecraft.util.context;

import java.util.IdentityHashMap;
import java.util.Map;

/** Values by {@link ContextKey}. */
public final class ContextMap {
    public static final ContextMap EMPTY = new ContextMap(Map.of());
    private final Map<ContextKey<?>, Object> values;

    private ContextMap(Map<ContextKey<?>, Object> values) { this.values = values; }

    public static Builder builder() { return new Builder(); }

    public boolean has(ContextKey<?> key) { return values.containsKey(key); }

    /** The value stored under {@code key}, or null. */
    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) { return (T) values.get(key); }

    public <T> T getOrThrow(ContextKey<T> key) {
        T value = getOptional(key);
        if (value == null) throw new IllegalStateException("Missing context " + key);
        return value;
    }

    /** Collects values for a map. */
    public static final class Builder {
        private final Map<ContextKey<?>, Object> values = new IdentityHashMap<>();

        public <T> Builder set(ContextKey<T> key, T value) {
            values.put(key, value);
            return this;
        }

        public ContextMap build() { return new ContextMap(values); }
    }
}
