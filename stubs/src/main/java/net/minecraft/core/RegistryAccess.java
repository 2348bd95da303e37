// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what Seed Renderer calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

/** Registries by key; map-backed. */
public interface RegistryAccess extends HolderLookup.Provider {
    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registry);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registry) {
        return this.<E>lookup(registry).orElseThrow(() -> new IllegalStateException("Missing registry: " + registry.identifier()));
    }

    Stream<Registry<?>> registries();

    /**
     * The game's freeze also freezes each registry against further writes; here the registries
     * stay writable and are only wrapped in a new map, or an access that is already frozen comes
     * back as is.
     */
    default Frozen freeze() {
        return this instanceof Frozen frozen ? frozen : of(registries().toArray(Registry[]::new));
    }

    /** A fixed set of registries. */
    interface Frozen extends RegistryAccess {
    }

    static Frozen of(Registry<?>... registries) {
        Map<ResourceKey<?>, Registry<?>> byKey = new LinkedHashMap<>();
        for (Registry<?> registry : registries) byKey.put(registry.key(), registry);
        return new ImmutableRegistryAccess(Map.copyOf(byKey));
    }

    /** A frozen access over a map of registries. */
    record ImmutableRegistryAccess(Map<ResourceKey<?>, Registry<?>> byKey) implements Frozen {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registry) {
            return Optional.ofNullable((Registry<E>) byKey.get(registry));
        }

        @Override
        public Stream<Registry<?>> registries() { return byKey.values().stream(); }
    }
}
