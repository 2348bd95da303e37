// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what Seed Renderer calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.Level;

/** A server: its levels, registries and packs. halt only records that it was asked. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess;
    private final boolean dedicated;
    private final PackRepository packs = new PackRepository();
    private volatile Boolean haltedWaiting;

    public MinecraftServer(RegistryAccess registryAccess, boolean dedicated) {
        this.registryAccess = registryAccess;
        this.dedicated = dedicated;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public PackRepository getPackRepository() {
        return packs;
    }

    /**
     * Nothing stops here; the game's halt ends the server loop and, when asked, waits for its
     * thread.
     */
    public void halt(boolean waitForShutdown) {
        haltedWaiting = waitForShutdown;
    }

    /** Whether halt was called. */
    public boolean isHalted() {
        return haltedWaiting != null;
    }
}
