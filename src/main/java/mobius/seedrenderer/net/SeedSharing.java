package mobius.seedrenderer.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.dh.ClientWorldgen;
import mobius.seedrenderer.dh.WorldBasis;
import mobius.seedrenderer.mixin.dh.DhMixinPlugin;
import mobius.seedrenderer.platform.Platform;
import mobius.seedrenderer.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * Seed sharing, both halves.
 *
 * <p>A joining client sends its worldgen mods, the fingerprint of its own worldgen registries and its
 * data pack names. When the fingerprint is the server's, the server answers with the seed and world type
 * of each noise-based dimension, and the client rebuilds each as a {@link WorldBasis}. Otherwise the
 * server says which mods and packs differ, and the client leaves the terrain to Distant Horizons.
 */
public final class SeedSharing {

    /** The fingerprint of registries that are not there. */
    private static final String NO_WORLDGEN = "0000000000000000";

    /** The worldgen registries a rebuilt generator reads. */
    private static final List<ResourceKey<? extends Registry<?>>> WORLDGEN = List.of(
            Registries.NOISE_SETTINGS, Registries.NOISE, Registries.BIOME, Registries.DENSITY_FUNCTION,
            Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);

    /** Data packs picked from the world folder carry this prefix in their id. */
    private static final String FILE_PACK = "file/";

    /** Server: players already answered this connection. */
    private static final Set<UUID> ANSWERED = ConcurrentHashMap.newKeySet();

    /** Client: the shared worlds, by dimension. */
    private static final Map<ResourceKey<Level>, WorldBasis> SHARED = new ConcurrentHashMap<>();

    private SeedSharing() {
    }

    // ---- server ----

    /** Answers a client's mod list: the shared worlds when its worldgen is ours, else a refusal. */
    public static void onClientMods(ServerPlayer player, MinecraftServer server, SeedShare.ClientMods mods) {
        // An unreadable mod list is logged even when sharing is off, so that a client sending bad
        // data still shows up in the log.
        if (mods == null) {
            SeedRenderer.LOGGER.warn("Seed Renderer ignored a client's mod list it could not read");
            return;
        }
        if (player == null || server == null || !SeedGenConfig.get().shareSeedWithClients) {
            return;
        }
        Platform platform = Services.platform();
        // The add runs only after canShareWith passes, so a player turned away there is not
        // marked. Once marked, a player gets one answer until forgetPlayer runs.
        if (!platform.canShareWith(player) || !ANSWERED.add(player.getUUID())) {
            return;
        }
        String ours = fingerprintOf(server.registryAccess());
        SeedShare.Refusal refusal = refusalFor(server, mods);
        // A matching fingerprint is not enough. Both sides must also agree on worldgen mods with
        // their versions and on world-folder data packs.
        if (ours.equals(mods.worldgen()) && refusal.install().isEmpty() && refusal.remove().isEmpty() && refusal.packs().isEmpty()) {
            int sent = 0;
            for (ServerLevel level : server.getAllLevels()) {
                SeedShare.World world = shareOf(level);
                if (world != null) {
                    platform.sendWorld(player, world);
                    sent++;
                }
            }
            // The count can be 0 when no level is noise-based with named settings. The client then
            // gets neither a world nor a refusal.
            SeedRenderer.LOGGER.info("Seed Renderer shared the seed of {} dimension(s) with {}", sent, player.getUUID());
            return;
        }
        SeedRenderer.LOGGER.info("Seed Renderer did not share the seed with {}: worldgen {} here, {} there; "
                + "install {}, remove {}, packs {}", player.getUUID(), ours, mods.worldgen(),
                refusal.install(), refusal.remove(), refusal.packs());
        // A refusal goes out on every mismatch, so the client can clear anything shared earlier.
        platform.sendRefusal(player, refusal);
    }

    /** Forgets a player who left. */
    public static void forgetPlayer(UUID player) {
        if (player != null) {
            ANSWERED.remove(player);
        }
    }

    /** What a client rebuilds {@code level} from, or null when it is not a noise-based level with named settings. */
    private static SeedShare.World shareOf(ServerLevel level) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        if (!(generator instanceof NoiseBasedChunkGenerator noise)) {
            return null;
        }
        // The key is empty for settings that are not a registry entry. The client could not look
        // those up, so the level is not shared.
        ResourceKey<NoiseGeneratorSettings> settings = noise.generatorSettings().unwrapKey().orElse(null);
        return settings == null ? null : new SeedShare.World(level.dimension(), level.getSeed(), settings.identifier());
    }

    private static SeedShare.Refusal refusalFor(MinecraftServer server, SeedShare.ClientMods mods) {
        List<SeedShare.Mod> serverMods = worldgenMods(server.registryAccess());
        // A null list counts as empty, so every server worldgen mod lands in install.
        List<SeedShare.Mod> clientMods = mods.mods() == null ? List.of() : mods.mods();
        List<SeedShare.Mod> install = new ArrayList<>();
        for (SeedShare.Mod mod : serverMods) {
            if (!clientMods.contains(mod)) {
                install.add(mod);
            }
        }
        List<String> remove = new ArrayList<>();
        for (SeedShare.Mod mod : clientMods) {
            if (!serverMods.contains(mod)) {
                remove.add(mod.id() + " " + mod.version());
            }
        }
        Set<String> serverPacks = new TreeSet<>();
        for (Pack pack : server.getPackRepository().getSelectedPacks()) {
            // Only packs picked from the world folder are compared, with the prefix stripped to
            // match the client's names. For example, "file/terrain.zip" is compared as
            // "terrain.zip".
            if (pack.getId().startsWith(FILE_PACK)) {
                serverPacks.add(pack.getId().substring(FILE_PACK.length()));
            }
        }
        Set<String> clientPacks = new TreeSet<>(mods.packs() == null ? List.of() : mods.packs());
        // Symmetric difference, the union minus the packs both sides have. Server {a, b} and
        // client {b, c} give {a, c}.
        Set<String> packs = new TreeSet<>(serverPacks);
        packs.addAll(clientPacks);
        // This mutates serverPacks, so it must run after the copy into packs above.
        serverPacks.retainAll(clientPacks);
        packs.removeAll(serverPacks);
        // All three lists empty means only the fingerprint differed.
        String note = install.isEmpty() && remove.isEmpty() && packs.isEmpty()
                ? "Your worldgen differs from the server's although the mods and packs match."
                : "Your worldgen differs from the server's: match its worldgen mods and data packs.";
        return new SeedShare.Refusal(install, remove, new ArrayList<>(packs),
                note + " Distant Horizons will download the terrain instead.");
    }

    // ---- client ----

    /** Sends the server what this client has, when server generation is wanted here. */
    public static void tellServerWhatWeHave() {
        // LinkageError is caught as well, so a missing class is logged instead of breaking the
        // join. When nothing is sent, the server never answers.
        try {
            SeedGenConfig config = SeedGenConfig.get();
            if (!config.enabled || !config.serverGeneration
                    || !Services.distantHorizonsPresent() || DhMixinPlugin.INERT) {
                return;
            }
            RegistryAccess.Frozen own = ClientWorldgen.get();
            Services.platform().sendClientMods(new SeedShare.ClientMods(
                    worldgenMods(own), fingerprintOf(own), ClientWorldgen.dataPackNames()));
        } catch (RuntimeException | LinkageError failed) {
            SeedRenderer.LOGGER.warn("Seed Renderer could not tell the server what it has: {}", failed.toString(), failed);
        }
    }

    /** Rebuilds a dimension the server shared. */
    public static void onWorld(SeedShare.World world) {
        if (world == null) {
            SeedRenderer.LOGGER.warn("Seed Renderer ignored a shared world it could not read");
            return;
        }
        WorldBasis basis;
        // A failure skips only this dimension; the other shared dimensions still rebuild.
        try {
            basis = WorldBasis.fromSeed(world.dimension(), world.seed(), world.worldType());
        } catch (RuntimeException | LinkageError failed) {
            SeedRenderer.LOGGER.warn("Seed Renderer could not rebuild the server's {}: {}",
                    world.dimension().identifier(), failed.toString(), failed);
            return;
        }
        if (basis == null) {
            SeedRenderer.LOGGER.warn("Seed Renderer cannot rebuild the server's {}: world type {} is not in this "
                    + "client's worldgen", world.dimension().identifier(), world.worldType());
            return;
        }
        // Replaces any basis shared earlier for the same dimension.
        SHARED.put(world.dimension(), basis);
        SeedRenderer.LOGGER.info("Seed Renderer will draw the server's {} from its seed", world.dimension().identifier());
    }

    /** Tells the player why the server shared nothing. */
    public static void onRefused(SeedShare.Refusal refusal) {
        if (refusal == null) {
            SeedRenderer.LOGGER.warn("Seed Renderer ignored a refusal it could not read");
            return;
        }
        // A refusal drops every basis shared before it, so nothing is drawn from an earlier seed.
        SHARED.clear();
        List<String> lines = new ArrayList<>();
        lines.add("Seed Renderer: the server did not share its seed. " + refusal.note());
        if (!refusal.install().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (SeedShare.Mod mod : refusal.install()) {
                names.add(mod.id() + " " + mod.version());
            }
            lines.add("Install: " + String.join(", ", names));
        }
        if (!refusal.remove().isEmpty()) {
            lines.add("Remove: " + String.join(", ", refusal.remove()));
        }
        if (!refusal.packs().isEmpty()) {
            lines.add("Data packs that differ: " + String.join(", ", refusal.packs()));
        }
        for (String line : lines) {
            SeedRenderer.LOGGER.warn(line);
        }
        // The lines go to the log first. Where Chat's client classes cannot load, the LinkageError
        // is swallowed and the log still has them.
        try {
            Chat.say(lines);
        } catch (RuntimeException | LinkageError notAClient) {
            // The log has it.
        }
    }

    /** Forgets what the server shared, on leaving it. */
    public static void forget() {
        SHARED.clear();
    }

    /** The server's shared basis for {@code dimension}, or null until it is known. */
    public static WorldBasis sharedBasis(ResourceKey<Level> dimension) {
        return dimension == null ? null : SHARED.get(dimension);
    }

    // ---- both ----

    /**
     * A fingerprint of the worldgen registries a rebuilt generator reads: 16 hex digits, equal for equal
     * contents of those registries (by key), and a fixed value for null.
     */
    public static String fingerprintOf(RegistryAccess registries) {
        if (registries == null) {
            return NO_WORLDGEN;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(impossible);
        }
        for (ResourceKey<? extends Registry<?>> which : WORLDGEN) {
            // The registry name heads its ids, so an id that moves from one registry to another
            // changes the hash.
            digest.update(("[" + which.identifier() + "]").getBytes(StandardCharsets.UTF_8));
            List<Identifier> ids = idsIn(registries, which);
            if (ids == null) {
                // An absent registry hashes differently from an empty one, which adds only its
                // header.
                digest.update("absent".getBytes(StandardCharsets.UTF_8));
                continue;
            }
            for (Identifier id : ids) {
                // The separator keeps ids "a:b" + "c" apart from "a:bc". Only keys are hashed, so
                // changed contents under the same ids keep the fingerprint.
                digest.update((id + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder(16);
        // The first 8 of the 32 digest bytes give 16 hex digits. The mask keeps a byte of -1 as
        // "ff" rather than sign-extending it.
        for (int i = 0; i < 8; i++) {
            hex.append(String.format("%02x", hash[i] & 0xFF));
        }
        return hex.toString();
    }

    /** The ids in one registry, sorted, or null when it is not there. */
    private static List<Identifier> idsIn(RegistryAccess registries, ResourceKey<? extends Registry<?>> which) {
        try {
            // Sorting by string form keeps the fingerprint independent of registration order.
            return registries.lookup(which)
                    .map(lookup -> lookup.listElementIds().map(key -> key.identifier())
                            .sorted((a, b) -> a.toString().compareTo(b.toString())).toList())
                    .orElse(null);
        } catch (RuntimeException | LinkageError unreadable) {
            // An unreadable registry counts as absent.
            return null;
        }
    }

    /** The mods behind the worldgen namespaces other than minecraft's, with their versions. */
    private static List<SeedShare.Mod> worldgenMods(RegistryAccess registries) {
        Set<String> namespaces = new TreeSet<>();
        if (registries != null) {
            for (ResourceKey<? extends Registry<?>> which : WORLDGEN) {
                List<Identifier> ids = idsIn(registries, which);
                if (ids != null) {
                    ids.forEach(id -> namespaces.add(id.getNamespace()));
                }
            }
        }
        // The game's own namespace is never a mod to install or remove.
        namespaces.remove("minecraft");
        List<SeedShare.Mod> mods = new ArrayList<>();
        for (String namespace : namespaces) {
            String version = Services.platform().modVersion(namespace);
            // A namespace no loaded mod reports, such as one from a data pack, is left out here;
            // packs are compared on their own.
            if (version != null) {
                mods.add(new SeedShare.Mod(namespace, version));
            }
        }
        return mods;
    }

    /** Only this class names client types, so the rest loads on a dedicated server. */
    private static final class Chat {
        static void say(List<String> lines) {
            LocalPlayer player = Minecraft.getInstance().player;
            // No local player means no message; the lines are already in the log.
            if (player == null) {
                return;
            }
            for (String line : lines) {
                player.sendSystemMessage(Component.literal(line));
            }
        }
    }
}
