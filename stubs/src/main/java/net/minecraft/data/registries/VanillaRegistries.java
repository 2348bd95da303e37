// Stand-in for Minecraft's net.minecraft.data.registries.VanillaRegistries: only what Seed Renderer calls.
package net.minecraft.data.registries;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;

public class VanillaRegistries {
    /** The game's built-in worldgen registries; none are carried here, so every lookup is empty. Never throws. */
    public static HolderLookup.Provider createWorldLookup() {
        return RegistryAccess.of();
    }
}
