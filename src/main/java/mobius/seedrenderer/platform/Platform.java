package mobius.seedrenderer.platform;

import java.nio.file.Path;
import java.util.List;

import mobius.seedrenderer.net.SeedShare;

import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.level.ServerPlayer;

/**
 * The seams between SeedGen and the loader that is hosting it.
 *
 * <p>This interface exposes <em>outcomes</em> rather than loader types, so nothing loader-specific reaches the common code.
 */
public interface Platform {

    /**
     * Where this loader keeps its config.
     *
     * @return the config directory
     */
    Path configDir();

    /**
     * For the log.
     *
     * @return the loader name
     */
    String name();

    /**
     * Whether a seed share may be sent to {@code player}.
     *
     * @param player the receiver
     *
     * @return true when the share may be sent
     */
    boolean canShareWith(ServerPlayer player);

    /**
     * The roots this mod's files are mounted from.
     *
     * @return the mod's root directories
     */
    List<Path> modRoots();

    /**
     * The dynamic {@link RegistryDataLoader.RegistryData} the world dump needs.
     *
     * @return the registries the dump needs
     */
    List<RegistryDataLoader.RegistryData<?>> dynamicRegistries();

    /**
     * The version of a loaded mod.
     *
     * @param modId the mod id
     *
     * @return the version
     */
    String modVersion(String modId);

    /**
     * Send the client's mod list.
     *
     * @param mods the client's mod list
     */
    void sendClientMods(SeedShare.ClientMods mods);

    /**
     * Why a share was refused.
     *
     * @param player  the receiver
     * @param refusal the verdict
     */
    void sendRefusal(ServerPlayer player, SeedShare.Refusal refusal);

    /**
     * The dump itself.
     *
     * @param player the receiver
     * @param world  the reconstruction
     */
    void sendWorld(ServerPlayer player, SeedShare.World world);
}
