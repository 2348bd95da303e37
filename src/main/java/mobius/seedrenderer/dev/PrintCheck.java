package mobius.seedrenderer.dev;

import java.util.List;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.dh.ClientWorldgen;
import mobius.seedrenderer.net.SeedSharing;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Developer diagnostic: compares the datapacks selected on the integrated server with the ones the
 * client folder-scans, and the worldgen registries each side builds from them.
 *
 * Enabled by the {@code seedrenderer.printCheck} system property, otherwise dormant. Everything is
 * written to the log, then the passed {@code halt} callback is run.
 */
public final class PrintCheck {

    /** {@code true} when the {@code seedrenderer.printCheck} system property is set to true. */
    public static final boolean ON = Boolean.getBoolean("seedrenderer.printCheck");

    /**
     * Only static entry points; the class is never instantiated.
     */
    private PrintCheck() {
    }

    /**
     * Logs the selected packs, registry sizes, tag binding and worldgen fingerprints of both sides, then
     * runs {@code halt}.
     */
    public static void run(final MinecraftServer server, final Runnable halt) {

        // Lists what the integrated server actually selected, so it can be set beside the client's
        // folder scan on the next line.
        for (final Pack pack : server.getPackRepository().getSelectedPacks()) {
            SeedRenderer.LOGGER.info("[printCheck] selected pack id {}", pack.getId());
        }
        SeedRenderer.LOGGER.info("[printCheck] client folder packs {}", ClientWorldgen.dataPackNames());

        // A null registry access is skipped inside sizes and tagsBound, so a side that has none
        // just logs no line for that check.
        sizes("server", server.registryAccess());
        sizes("client", ClientWorldgen.get());

        tagsBound("server", server.registryAccess());
        tagsBound("client", ClientWorldgen.get());

        {
            // Both fingerprints go through the same method, so any difference comes from the
            // registries, not from how they are hashed.
            final String asTheServer = SeedSharing.fingerprintOf(server.registryAccess());
            final String asAClient = SeedSharing.fingerprintOf(ClientWorldgen.get());
            final boolean same = asTheServer.equals(asAClient);
            SeedRenderer.LOGGER.info("[printCheck] server {} / client {} -> {}. Expect SAME where both sides hold "
                            + "the same packs, DIFFERENT where the server has one the client has not.",
                    asTheServer, asAClient, same ? "SAME" : "DIFFERENT");
        }

        // Runs only once every line above has been logged; an exception escaping sizes would
        // prevent it, since only tagsBound catches.
        halt.run();
    }

    /**
     * Checks that biome tags can be resolved on the given registries by testing badlands against two tags.
     * A failure is logged rather than thrown.
     */
    private static void tagsBound(final String whose, final RegistryAccess registries) {
        if (registries == null) {
            return;
        }
        try {
            final HolderLookup.RegistryLookup<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
            final Holder<Biome> badlands = biomes.getOrThrow(Biomes.BADLANDS);
            SeedRenderer.LOGGER.info("[printCheck] {} tags: badlands is IS_BADLANDS -> {}, IS_FOREST -> {}",
                    whose, badlands.is(BiomeTags.IS_BADLANDS), badlands.is(BiomeTags.IS_FOREST));
        } catch (final RuntimeException | LinkageError unbound) {
            SeedRenderer.LOGGER.error("[printCheck] {} tags are NOT usable, so every section would die on the "
                    + "first surface it resolves: {}", whose, unbound.toString());
        }
    }

    /**
     * Logs entry counts of the noise settings, density function and biome registries, then the
     * implementation class behind overworld/offset.
     */
    private static void sizes(final String whose, final RegistryAccess registries) {
        if (registries == null) {
            return;
        }
        for (final ResourceKey<? extends Registry<?>> which : List.of(
                Registries.NOISE_SETTINGS, Registries.DENSITY_FUNCTION, Registries.BIOME)) {
            SeedRenderer.LOGGER.info("[printCheck] {} {} -> {}", whose, which.identifier().getPath(),
                    registries.lookup(which)
                            .map(r -> String.valueOf(r.listElements().count()))
                            .orElse("NO SUCH LOOKUP"));
        }

        // Logs nothing when either the registry or the overworld/offset entry is absent.
        registries.lookup(Registries.DENSITY_FUNCTION).ifPresent(functions ->
                functions.get(ResourceKey.create(Registries.DENSITY_FUNCTION,
                                Identifier.withDefaultNamespace("overworld/offset")))
                        .ifPresent(offset -> SeedRenderer.LOGGER.info("[printCheck] {} overworld/offset is {}",
                                whose, offset.value().getClass().getSimpleName())));
    }
}
