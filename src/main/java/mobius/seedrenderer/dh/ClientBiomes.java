package mobius.seedrenderer.dh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * The connected client's level and biome registry. Kept apart so that only this class names client
 * types: off-client its callers catch the linkage error.
 */
public final class ClientBiomes {

    private ClientBiomes() {
    }

    /** The client's current level, or null. */
    public static Level level() {
        return Minecraft.getInstance().level;
    }

    /** The connected client's biome registry, or null when no level is loaded. */
    public static Registry<Biome> live() {
        final ClientLevel level = Minecraft.getInstance().level;
        // Only a missing level gives null. lookupOrThrow throws instead if the level has no biome
        // registry.
        return level == null ? null : level.registryAccess().lookupOrThrow(Registries.BIOME);
    }
}
