// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: a map-backed registry for the other stand-ins.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Map-backed registry: one {@link Holder.Reference} per entry, the same one on every lookup.
 * With a default id, unknown ids give the default value (as the block registry gives air).
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Identifier defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Hook run (outside the lock) before every query; a static registry loads its entries here. */
    protected void ensureLoaded() {
    }

    /**
     * Unlike the game's registry, which refuses any write once it is frozen, this one accepts
     * registrations at any time; only a repeated id throws.
     */
    public synchronized Holder.Reference<T> register(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.identifier());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        // A null value is kept under its id but is never found by value, so getKey(null) gives the
        // default id (or null); the game's register rejects a null value outright.
        if (value != null) byValue.put(value, ref);
        return ref;
    }

    public Holder.Reference<T> register(ResourceKey<T> entry, T value) {
        return register(entry.identifier(), value);
    }

    private Holder.Reference<T> byId(Identifier id) {
        ensureLoaded();
        synchronized (this) {
            return id == null ? null : byId.get(id);
        }
    }

    private Holder.Reference<T> byValue(T value) {
        ensureLoaded();
        synchronized (this) {
            return byValue.get(value);
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
        return entry.registry().equals(key.identifier()) ? get(entry.identifier()) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId(id)); }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        ensureLoaded();
        synchronized (this) {
            return byId.values().stream().toList().stream();
        }
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue(value);
        return ref != null ? ref.key().identifier() : defaultId;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue(value)).map(Holder.Reference::key);
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = byId(id);
        if (ref == null && defaultId != null) ref = byId(defaultId);
        return ref == null ? null : ref.value();
    }

    @Override
    public boolean containsKey(Identifier id) { return byId(id) != null; }

    @Override
    public int size() { return (int) listElements().count(); }

    @Override
    public Iterator<T> iterator() { return listElements().map(Holder.Reference::value).iterator(); }

    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
