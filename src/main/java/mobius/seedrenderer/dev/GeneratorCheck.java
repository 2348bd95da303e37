package mobius.seedrenderer.dev;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * Checks a fresh generator against a <em>loaded</em> one.
 *
 * <p>For every noise-based dimension, takes the biome source and {@code NoiseGeneratorSettings} out of
 * the loaded generator, hands them to a fresh {@link NoiseBasedChunkGenerator}, and compares the two
 * on the same columns with the level's own random state.
 *
 * <p>Off unless {@code seedrenderer.generatorCheck} is set.
 */
public final class GeneratorCheck {

    /** Where to ask, spread across magnitudes. */
    private static final int[][] AT = {
        {112, -208}, {-864, 1360}, {1712, 1904}, {-1968, -1136},
        {262_144, 131_072}, {-393_216, 262_144}, {1_048_576, -524_288}, {4_194_304, 2_097_152},
    };

    /**
     * This is read once, when the class loads, from a JVM system property.
     */
    public static final boolean ON = Boolean.getBoolean("seedrenderer.generatorCheck");

    private GeneratorCheck() {
    }

    /** Compares every level, then runs {@code halt}. */
    public static void run(final MinecraftServer server, final Runnable halt) {
        for (ServerLevel level : server.getAllLevels()) {
            final ChunkGenerator generator = level.getChunkSource().getGenerator();
            final String name = generator.getClass().getSimpleName();
            if (!(generator instanceof NoiseBasedChunkGenerator loaded)) {
                SeedRenderer.LOGGER.info("[generatorCheck] {} -> {} has no noise router, nothing to compare",
                        level.dimension().identifier(), name);
                continue;
            }
            try {
                // Built from the settings the loaded world is driven by, but a brand new instance.
                final NoiseBasedChunkGenerator fresh =
                        new NoiseBasedChunkGenerator(loaded.getBiomeSource(), loaded.generatorSettings());
                int differing = 0;
                int worst = 0;
                for (int[] at : AT) {
                    final int theirs = loaded.getBaseHeight(at[0], at[1], Heightmap.Types.OCEAN_FLOOR_WG,
                            level, level.getChunkSource().randomState());
                    final int ours = fresh.getBaseHeight(at[0], at[1], Heightmap.Types.OCEAN_FLOOR_WG,
                            level, level.getChunkSource().randomState());
                    if (theirs != ours) {
                        differing++;
                        // worst counts only differing columns and is 0 when every column matches.
                        worst = Math.max(worst, Math.abs(theirs - ours));
                    }
                }
                SeedRenderer.LOGGER.info(
                        "[generatorCheck] {} -> {}: {} of {} columns identical, worst gap {} blocks{}",
                        level.dimension().identifier(), name, AT.length - differing, AT.length, worst,
                        differing == 0 ? "" : " <- the stand-in is not a fair one");
            } catch (final RuntimeException | LinkageError cannot) {
                SeedRenderer.LOGGER.error("[generatorCheck] {} -> {} could not be compared: {}",
                        level.dimension().identifier(), name, cannot.toString(), cannot);
            }
        }
        // The halt runs after every level has been tried, even after errors.
        halt.run();
    }
}
