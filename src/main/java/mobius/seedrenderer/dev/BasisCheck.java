package mobius.seedrenderer.dev;

import java.util.List;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.dh.WorldBasis;
import mobius.seedrenderer.net.SeedShare;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Checks that every dimension, rebuilt from only its dimension, seed and world type, answers like the
 * real one.
 *
 * <p>{@link GeneratorCheck} rebuilds the generator from the resources already loaded. This does it the
 * way a viewer has to: through {@link WorldBasis#fromSeed}, from the three things the host sends. Off
 * unless {@code seedrenderer.basisCheck} is set.
 *
 * <p>For each column the real and the rebuilt generator are asked for the {@code OCEAN_FLOOR_WG}
 * height, and for the worldgen biome at that height. Before that, the share messages are written and
 * read back to check their format survives the trip.
 */
public final class BasisCheck {

    /** Where the check reads, at varying radius. */
    private static final int[][] AT = {
        {0, 0}, {112, -208}, {-864, 1360}, {1712, 1904}, {-1968, -1136},
        {5040, -6288}, {-13392, 9616}, {41008, 27664}, {-98336, 65568},
        {262_144, 131_072}, {-393_216, 262_144}, {1_048_576, -524_288},
        {-1_572_864, -786_432}, {4_194_304, 2_097_152}, {-6_291_456, 3_145_728},
    };

    /**
     * This is read once, when the class loads, from the JVM system property, for example
     * -Dseedrenderer.basisCheck=true.
     */
    public static final boolean ON = Boolean.getBoolean("seedrenderer.basisCheck");

    private BasisCheck() {
    }

    public static void run(final MinecraftServer server, final Runnable halt) {
        messagesRoundTrip();
        boolean everyDimensionOk = true;
        for (ServerLevel level : server.getAllLevels()) {
            // The non-short-circuit &= still checks and logs every dimension after one has failed.
            // The verdict is false if any single dimension fails.
            everyDimensionOk &= oneDimension(level);
        }
        SeedRenderer.LOGGER.info("[basisCheck] {}", everyDimensionOk
                ? "every dimension rebuilt from its seed matches the real one"
                : "A DIMENSION DOES NOT MATCH -- a client would draw terrain this world does not have");
        // The halt runs after the summary whatever the outcome.
        halt.run();
    }

    private static boolean oneDimension(final ServerLevel level) {
        final String name = level.dimension().identifier().toString();
        final ChunkGenerator real = level.getChunkSource().getGenerator();
        if (!(real instanceof NoiseBasedChunkGenerator realNoise)) {
            SeedRenderer.LOGGER.info("[basisCheck] {} is not noise-based, so nothing is shared for it", name);
            // A dimension with nothing to share counts as agreeing, so it cannot fail the run.
            return true;
        }
        // Read the three things the renderer learns from the host, from the level we are holding.
        final ResourceKey<NoiseGeneratorSettings> worldType =
                realNoise.generatorSettings().unwrapKey().orElse(null);
        if (worldType == null) {
            SeedRenderer.LOGGER.info("[basisCheck] {} has unnamed settings, so nothing is shared for it", name);
            // Settings without a registry key cannot be named to a viewer, so this dimension also
            // counts as agreeing.
            return true;
        }
        final WorldBasis hosted = WorldBasis.of(level);
        if (hosted == null) {
            SeedRenderer.LOGGER.error("[basisCheck] {} could not be read off its own level", name);
            // A level that cannot be described from itself fails before any rebuilding is tried.
            return false;
        }
        final WorldBasis rebuilt = WorldBasis.fromSeed(
                level.dimension(), level.getSeed(), worldType.identifier());
        if (rebuilt == null) {
            SeedRenderer.LOGGER.error("[basisCheck] {} could not be rebuilt from seed {} and world type {}",
                    name, level.getSeed(), worldType.identifier());
            return false;
        }
        final NoiseBasedChunkGenerator generator = rebuilt.generator();
        int heightsAgreed = 0;
        int biomesAgreed = 0;
        int worstGap = 0;
        String firstBiomeMiss = null;
        for (int[] at : AT) {
            // The world that made itself, and the one the client got handed, asked the same question.
            final int theirs = real.getBaseHeight(
                    at[0], at[1], Heightmap.Types.OCEAN_FLOOR_WG, level, level.getChunkSource().randomState());
            final int ours = generator.getBaseHeight(
                    at[0], at[1], Heightmap.Types.OCEAN_FLOOR_WG, level, rebuilt.randomState());
            // The worst gap covers every column. It stays 0 only when all heights match.
            worstGap = Math.max(worstGap, Math.abs(theirs - ours));
            if (theirs == ours) {
                heightsAgreed++;
            }
            // The height alone says little; check the biome chosen at that height as well.
            final String theirBiome = biomeAt(real, level, level.getChunkSource().randomState(), at[0], theirs, at[1]);
            final String ourBiome = biomeAt(generator, level, rebuilt.randomState(), at[0], ours, at[1]);
            if (theirBiome.equals(ourBiome)) {
                biomesAgreed++;
            } else if (firstBiomeMiss == null) {
                // Only the first biome miss is kept, so the summary stays on one log line.
                firstBiomeMiss = at[0] + "," + at[1] + " is " + theirBiome + " but reads as " + ourBiome;
            }
        }
        // Agreement must be exact on every column. A height gap of even one block, or one
        // differing biome id, fails the dimension.
        final boolean agree = heightsAgreed == AT.length && biomesAgreed == AT.length;
        SeedRenderer.LOGGER.info("[basisCheck] {} (seed {}, type {}): {}/{} heights identical (worst gap {}),"
                        + " {}/{} biomes identical{}",
                name, level.getSeed(), worldType.identifier(),
                heightsAgreed, AT.length, worstGap, biomesAgreed, AT.length,
                firstBiomeMiss == null ? "" : " -- " + firstBiomeMiss);
        if (!agree) {
            SeedRenderer.LOGGER.error("[basisCheck] {} does NOT rebuild to the same world", name);
        }
        return agree;
    }

    /** What the worldgen biome is at {@code (x, height, z)}, as the id that names it. */
    private static String biomeAt(final ChunkGenerator generator, final ServerLevel level,
                                  final RandomState randomState,
                                  final int x, final int height, final int z) {
        try {
            final Holder<Biome> biome = generator.getBiomeSource()
                    .createResolver(randomState.createClimateSampler(SamplerContext.EMPTY_UNCACHED))
                    .getNoiseBiome(x >> 2, height >> 2, z >> 2);
            // Biomes held directly, without a registry key, report as "unnamed". Two such biomes
            // compare equal.
            return biome.unwrapKey().map(key -> key.identifier().toString()).orElse("unnamed");
        } catch (RuntimeException | LinkageError unanswerable) {
            // A failure becomes a string rather than escaping. It then compares as a biome answer,
            // and the remaining columns are still checked.
            return "unanswerable: " + unanswerable;
        }
    }

    /** The wire formats must survive a trip, or nothing downstream of them is worth anything. */
    private static void messagesRoundTrip() {
        try {
            final SeedShare.ClientMods mods = new SeedShare.ClientMods(
                    List.of(new SeedShare.Mod("terralith", "2.6.1"), new SeedShare.Mod("tectonic", "3.0.1")),
                    "fc63804523e62c91",
                    List.of("JJThunder To The Max.zip"));
            final SeedShare.ClientMods readMods = SeedShare.readClientMods(SeedShare.write(mods));
            final boolean modsOk = readMods.mods().equals(mods.mods())
                    && readMods.worldgen().equals(mods.worldgen())
                    && readMods.packs().equals(mods.packs());
            final SeedShare.World world =
                    new SeedShare.World(Level.NETHER, -4_172_144_997_902_289_642L, Identifier.withDefaultNamespace("nether"));
            final SeedShare.World readWorld = SeedShare.readWorld(SeedShare.write(world));
            final boolean worldOk = readWorld.dimension().equals(world.dimension())
                    && readWorld.seed() == world.seed()
                    && readWorld.worldType().equals(world.worldType());
            final SeedShare.Refusal refusal = new SeedShare.Refusal(
                    List.of(new SeedShare.Mod("incendium", "5.3.4")),
                    List.of("terralith 2.6.1"),
                    List.of("Some Pack.zip"),
                    "a note");
            final SeedShare.Refusal readRefusal = SeedShare.readRefusal(SeedShare.write(refusal));
            final boolean refusalOk = readRefusal.install().equals(refusal.install())
                    && readRefusal.remove().equals(refusal.remove())
                    && readRefusal.packs().equals(refusal.packs())
                    && readRefusal.note().equals(refusal.note());
            // Each message gets its own verdict in the log. A failed round trip is logged here and
            // does not change the dimension verdict in run.
            SeedRenderer.LOGGER.info("[basisCheck] format {} round trip: mods {}, world {}, refusal {}",
                    SeedShare.FORMAT, modsOk ? "ok" : "WRONG", worldOk ? "ok" : "WRONG",
                    refusalOk ? "ok" : "WRONG");
        } catch (final RuntimeException | LinkageError broken) {
            SeedRenderer.LOGGER.error("[basisCheck] a message could not be written and read back: {}",
                    broken.toString(), broken);
        }
    }
}
