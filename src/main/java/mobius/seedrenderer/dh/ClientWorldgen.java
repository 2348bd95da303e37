/*
 * Builds one frozen set of worldgen registries for the client. Its resources are vanilla's server
 * data, each mod root the platform reports, and each directory or .zip in the datapacks folder
 * beside the config directory. They go to RegistryDataLoader with the built-in static registries
 * and the platform's dynamic registry list. get holds the result behind a double-checked lock, so
 * the build runs at most once once the platform exists. A failed build stays null and is not
 * retried. dataPackNames lists the same packs by file name.
 */
package mobius.seedrenderer.dh;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.platform.Platform;
import mobius.seedrenderer.platform.Services;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

/**
 * The client's own worldgen registries, which a shared seed is rebuilt in: vanilla's data, this mod's
 * files and the data packs in the game folder's {@code datapacks} directory, loaded once.
 */
public final class ClientWorldgen {

    /**
     * registries is written before built, and both are volatile, so a reader that sees built as
     * true also sees the finished registries without taking the lock.
     */
    private static final Object LOCK = new Object();
    private static volatile boolean built;
    private static volatile RegistryAccess.Frozen registries;

    private ClientWorldgen() {
    }

    /** The client's frozen worldgen registries, or null when they cannot be built. */
    public static RegistryAccess.Frozen get() {
        if (built) {
            return registries;
        }
        synchronized (LOCK) {
            if (!built) {
                // Before the loader installs its platform this throws, and the early return leaves
                // built false, so a later call tries again.
                final Platform platform;
                try {
                    platform = Services.platform();
                } catch (IllegalStateException tooEarly) {
                    return null;
                }
                // build returns null on failure, yet built is still set, so that null is returned
                // for the rest of the process.
                registries = build(platform);
                built = true;
            }
            return registries;
        }
    }

    /** The data packs this client holds, by file name, as {@code ClientMods.packs} carries them. */
    public static List<String> dataPackNames() {
        final List<String> names = new ArrayList<>();
        for (final Path pack : dataPacks()) {
            names.add(pack.getFileName().toString());
        }
        return names;
    }

    private static List<Path> dataPacks() {
        final Path folder;
        try {
            // A config directory at game/config gives game/datapacks; any runtime failure reaching
            // the platform yields no packs.
            folder = Services.platform().configDir().toAbsolutePath().resolveSibling("datapacks");
        } catch (RuntimeException noPlatform) {
            return List.of();
        }
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(folder)) {
            // Keeps directories and names ending exactly in ".zip", sorted, so the load order and
            // dataPackNames agree. A missing or unlistable folder loads only vanilla and the mods.
            return entries.filter(path -> Files.isDirectory(path) || path.getFileName().toString().endsWith(".zip"))
                    .sorted()
                    .toList();
        } catch (IOException | RuntimeException unreadable) {
            SeedRenderer.LOGGER.warn("Seed Renderer could not list {}: {}", folder, unreadable.toString());
            return List.of();
        }
    }

    /**
     * Packs are stacked vanilla first, then mods, then data packs, so a later pack's file replaces
     * an earlier one at the same path.
     */
    private static RegistryAccess.Frozen build(final Platform platform) {
        final List<FileSystem> opened = new ArrayList<>();
        try {
            final List<PackResources> packs = new ArrayList<>();
            packs.add(ServerPacksSource.createVanillaPackSource());
            for (final Path root : platform.modRoots()) {
                packs.add(pack("mod/" + root, root));
            }
            for (final Path pack : dataPacks()) {
                Path root = pack;
                if (!Files.isDirectory(pack)) {
                    // A zip is opened as its own file system and read from its root; it is kept in
                    // opened so the finally block can close it after loading.
                    final FileSystem zip = FileSystems.newFileSystem(pack, (ClassLoader) null);
                    opened.add(zip);
                    root = zip.getPath("/");
                }
                packs.add(pack("file/" + pack.getFileName(), root));
            }
            // The map only widens each registry to a lookup type for the loader.
            final List<HolderLookup.RegistryLookup<?>> statics = BuiltInRegistries.REGISTRY.stream()
                    .<HolderLookup.RegistryLookup<?>>map(registry -> registry)
                    .toList();
            // The resource manager is closed as soon as loading returns.
            try (CloseableResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA, packs)) {
                return RegistryDataLoader.load(resources, statics, platform.dynamicRegistries());
            }
        } catch (IOException | RuntimeException | LinkageError failed) {
            SeedRenderer.LOGGER.warn("Seed Renderer could not load this client's worldgen, so no shared seed can be "
                    + "drawn here: {}", failed.toString(), failed);
            return null;
        } finally {
            // Runs whether loading succeeded or not; a failure to close one zip does not stop the
            // others from closing.
            for (final FileSystem zip : opened) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                    // Only read from.
                }
            }
        }
    }

    /**
     * The "mod/" or "file/" prefix in the id tells the two sources apart, and the id doubles as
     * the pack's display title.
     */
    private static PackResources pack(final String id, final Path root) {
        return new PathPackResources(
                new PackLocationInfo(id, Component.literal(id), PackSource.DEFAULT, Optional.empty()), root);
    }
}
