// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: only what Seed Renderer calls.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

/** Serialization ops that can also reach the registries they were made from. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    public RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    public DynamicOps<T> delegate() { return delegate; }

    public HolderLookup.Provider lookupProvider() { return lookupProvider; }

    @Override
    public T empty() { return delegate.empty(); }
}
