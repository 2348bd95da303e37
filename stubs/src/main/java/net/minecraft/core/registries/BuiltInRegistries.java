// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: only what Seed Renderer calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The static registries. BLOCK maps unknown ids to air; FEATURE_TYPE holds feature codecs, registered by the features. */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air")) {
        @Override
        protected void ensureLoaded() {
            Blocks.bootstrap();
        }
    };
    public static final Registry<Object> FEATURE_TYPE = new MappedRegistry<>(Registries.FEATURE_TYPE);
    /** The static registries themselves. */
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));

    static {
        Registry.register(REGISTRY, BLOCK.key().identifier(), BLOCK);
        Registry.register(REGISTRY, FEATURE_TYPE.key().identifier(), FEATURE_TYPE);
    }

    private BuiltInRegistries() {
    }
}
