// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what Seed Renderer calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The level the client shows. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, Level.typeOf(dimension), registryAccess, true);
    }
}
