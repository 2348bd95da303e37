/*
 * Samples random End columns with a fixed-seed Random, groups each generated column's consecutive
 * solid blocks into bottom/top runs, and compares them with the runs
 * EndColumns.stackedRunsForCheck writes into a reused buffer. Columns empty on both sides are
 * skipped. A column matches when the run counts agree and every bottom and top is within 2 blocks.
 * Mismatches are tallied by whether our topmost run ends higher or lower; the first twelve are
 * logged in detail, then one summary line.
 */
package mobius.seedrenderer.dh;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Samples columns of the current seed's End and compares the generator's solid runs with the ones
 * EndColumns reconstructs, logging where they differ.
 */
public final class EndValidation {
    /**
     * Caps the detailed mismatch lines and sets the density printout's step as roughly the height
     * divided by twelve.
     */
    private static final int SHOWN = 12;

    private EndValidation() {}

    public static void run(final ServerLevel end, final int samples) {
        final ChunkGenerator generator = end.getChunkSource().getGenerator();
        if (!(generator instanceof final NoiseBasedChunkGenerator noise)) {
            SeedRenderer.LOGGER.info("[endcheck] the End is not noise-based: {}", generator.getClass().getName());
            return;
        }
        final RandomState randomState = end.getChunkSource().randomState();
        final SeedColumnSampler sampler = SeedColumnSampler.create(randomState,
                noise.generatorSettings().value(), generator.getBiomeSource());
        final int minY = sampler.minY();
        final int maxY = sampler.maxY();
        // Reused for every sample; 64 ints hold up to 32 bottom/top pairs.
        final int[] ours = new int[64];
        // A fixed seed picks the same columns on every run, so results can be compared between
        // runs.
        final Random random = new Random(0xE4DL);
        int withTerrain = 0;
        int matching = 0;
        int shown = 0;
        int ourHigher = 0;
        int ourLower = 0;
        for (int i = 0; i < samples; i++) {
            final double angle = random.nextDouble() * (Math.PI * 2);
            // Distances fall in 400..3999 blocks from the origin.
            final int distance = 400 + random.nextInt(3600);
            final int x = (int) (Math.cos(angle) * distance);
            final int z = (int) (Math.sin(angle) * distance);
            final NoiseColumn column = generator.getBaseColumn(x, z, end, randomState);

            final List<int[]> real = new ArrayList<>();
            // Integer.MIN_VALUE means no run is open.
            int runBottom = Integer.MIN_VALUE;
            for (int y = minY; y < maxY; y++) {
                final boolean solid = solid(column.getBlock(y));
                if (solid && runBottom == Integer.MIN_VALUE) {
                    runBottom = y;
                } else if (!solid && runBottom != Integer.MIN_VALUE) {
                    real.add(new int[] {runBottom, y - 1});
                    runBottom = Integer.MIN_VALUE;
                }
            }
            // A run still open at the top is closed at maxY - 1, e.g. solid from 40 upward gives
            // 40..maxY-1.
            if (runBottom != Integer.MIN_VALUE) {
                real.add(new int[] {runBottom, maxY - 1});
            }

            // The solid runs EndColumns finds for the same column, as bottom/top pairs in ours.
            final int count = EndColumns.stackedRunsForCheck(sampler, x, z, minY, maxY, ours);
            if (real.isEmpty() && count == 0) {
                continue; // void in both: nothing to draw and nothing missed
            }
            withTerrain++;

            // Example: real 50..60 against ours 52..61 matches, while real 50..60 against ours
            // 50..63 does not.
            boolean same = real.size() == count;
            for (int r = 0; same && r < count; r++) {
                same = Math.abs(real.get(r)[0] - ours[2 * r]) <= 2
                        && Math.abs(real.get(r)[1] - ours[2 * r + 1]) <= 2;
            }
            if (same) {
                matching++;
                continue;
            }
            // Integer.MIN_VALUE when a side has no runs, so any terrain on the other side counts
            // as higher.
            final int realTop = real.isEmpty() ? Integer.MIN_VALUE : real.get(real.size() - 1)[1];
            final int ourTop = count == 0 ? Integer.MIN_VALUE : ours[2 * count - 1];
            if (ourTop > realTop) ourHigher++;
            else if (ourTop < realTop) ourLower++;
            if (shown++ < SHOWN) {
                final StringBuilder line = new StringBuilder("[endcheck] ").append(x).append(", ").append(z).append("  real:");
                for (final int[] run : real) line.append(' ').append(run[0]).append("..").append(run[1]);
                line.append("  ours:");
                for (int r = 0; r < count; r++) line.append(' ').append(ours[2 * r]).append("..").append(ours[2 * r + 1]);
                line.append("  density:");
                // Walks down from maxY - 1; with minY 0 and maxY 256 the step is 21. Each entry
                // shows the sampler's answer, then the generator's.
                for (int y = maxY - 1; y >= minY; y -= Math.max(1, (maxY - minY) / SHOWN)) {
                    line.append(' ').append(y).append('=').append(sampler.solidAt(x, y, z) ? '#' : '.')
                            .append(solid(column.getBlock(y)) ? '#' : '.');
                }
                SeedRenderer.LOGGER.info(line.toString());
            }
        }
        SeedRenderer.LOGGER.info("[endcheck] {} columns, {} with terrain, {} matching within 2 blocks;"
                        + " of the rest our top is higher in {} and lower in {}; world y {}..{}",
                samples, withTerrain, matching, ourHigher, ourLower, minY, maxY);
    }

    /** Solid means neither air nor holding a fluid. */
    private static boolean solid(final BlockState state) {
        // Fluid-filled blocks such as water count as not solid.
        return !state.isAir() && state.getFluidState().isEmpty();
    }
}
