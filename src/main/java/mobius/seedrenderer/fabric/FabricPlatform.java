/*
 * Implements the platform interface for Fabric by passing each call to the Fabric loader, to
 * Fabric's list of dynamic registries or to its play networking. The three send methods encode
 * their message with SeedShare.write and wrap the bytes in the matching SeedGenPayloads record.
 * The wire format therefore lives in SeedShare, and this class only chooses the payload type and
 * the direction.
 */
package mobius.seedrenderer.fabric;

import java.nio.file.Path;
import java.util.List;

import mobius.seedrenderer.net.SeedShare;
import mobius.seedrenderer.platform.Platform;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.registry.DynamicRegistries;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.level.ServerPlayer;

/** {@link Platform} on Fabric: the loader's config directory, mod list and play networking. */
public final class FabricPlatform implements Platform {

    /**
     * Used by modRoots to find this mod's own container, whereas modVersion looks up whatever id
     * it is given.
     */
    private static final String MOD_ID = "seedrenderer";

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public String name() {
        return "Fabric";
    }

    @Override
    public boolean canShareWith(final ServerPlayer player) {
        // Asks about the SharedWorld payload type in particular, so this returns false for a
        // player whose client has not registered that payload.
        return ServerPlayNetworking.canSend(player, SeedGenPayloads.SharedWorld.TYPE);
    }

    @Override
    public List<Path> modRoots() {
        // Gives an empty list rather than failing when no container with this id is loaded.
        return FabricLoader.getInstance().getModContainer(MOD_ID).map(ModContainer::getRootPaths).orElse(List.of());
    }

    @Override
    public List<RegistryDataLoader.RegistryData<?>> dynamicRegistries() {
        return DynamicRegistries.getDynamicRegistries();
    }

    @Override
    public String modVersion(final String modId) {
        // Returns null when no mod with that id is loaded, so callers must handle null.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse(null);
    }

    @Override
    public void sendClientMods(final SeedShare.ClientMods mods) {
        // Sent from the client, so no player is named: ClientPlayNetworking sends to the server
        // the client is connected to.
        ClientPlayNetworking.send(new SeedGenPayloads.ClientMods(SeedShare.write(mods)));
    }

    @Override
    public void sendRefusal(final ServerPlayer player, final SeedShare.Refusal refusal) {
        ServerPlayNetworking.send(player, new SeedGenPayloads.Refusal(SeedShare.write(refusal)));
    }

    @Override
    public void sendWorld(final ServerPlayer player, final SeedShare.World world) {
        ServerPlayNetworking.send(player, new SeedGenPayloads.SharedWorld(SeedShare.write(world)));
    }
}
