/*
 * Builds one noise context from the level's settings and two samplers on it, then draws a
 * reproducible scatter of columns around the centre. After a warm-up pass, it runs each sampler
 * mode and vanilla over the same columns into parallel result arrays. It compares those arrays for
 * accuracy, for its delta histogram and for disagreement counts, and formats the per-column
 * timings. Results are returned as lines, and nothing is logged here.
 */
package mobius.seedrenderer.dev;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.IntBinaryOperator;

import mobius.seedrenderer.sample.LodNoiseContext;
import mobius.seedrenderer.sample.SeedHeightSampler;
import mobius.seedrenderer.sample.SurfaceDensity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Measures {@link SeedHeightSampler} against vanilla on two axes: how often it agrees, and how fast it
 * is. Accuracy is measured against vanilla's own {@code getBaseHeight} on a random scatter of columns.
 * Timing covers the preliminary height and both sampler modes, terrain and full density, so the cost
 * of the cave-free shortcut is visible rather than estimated.
 */
public final class SamplerValidation {

    /**
     * Upper bound on warm-up columns; the warm-up uses the first min(this, samples) columns of the
     * scatter.
     */
    private static final int WARMUP_SAMPLES = 2_000;

    private SamplerValidation() {
    }

    /**
     * Produces a human-readable report as log-ready lines rather than printing directly, so the caller
     * decides where it goes.
     */
    public static List<String> run(final ServerLevel level, final int samples, final int radius,
                                   final int centreX, final int centreZ) {
        final List<String> out = new ArrayList<>();

        final ChunkGenerator generator = level.getChunkSource().getGenerator();
        // Any other generator gets a one-line report and an early return, before a context is
        // built or anything is timed.
        if (!(generator instanceof final NoiseBasedChunkGenerator noiseGenerator)) {
            out.add("Seed Renderer needs a noise-based chunk generator; this dimension uses "
                    + generator.getClass().getSimpleName());
            return out;
        }

        final RandomState randomState = level.getChunkSource().randomState();
        final NoiseGeneratorSettings settings = noiseGenerator.generatorSettings().value();

        // The build time covers the context and both samplers created from it, so it is the whole
        // setup cost before the first query.
        final long buildStart = System.nanoTime();
        final LodNoiseContext context = LodNoiseContext.create(randomState, settings);
        final SeedHeightSampler terrain = SeedHeightSampler.of(context, SurfaceDensity.TERRAIN);
        final SeedHeightSampler full = SeedHeightSampler.of(context, SurfaceDensity.FULL);
        final double buildMs = (System.nanoTime() - buildStart) / 1_000_000.0;

        // A fixed seed draws the same columns on every run with the same samples, radius and
        // centre. nextInt(radius * 2) needs radius above zero and gives offsets in [-radius,
        // radius), so centre 0 and radius 100 give coordinates -100 to 99.
        final Random random = new Random(24301L);
        final int[] xs = new int[samples];
        final int[] zs = new int[samples];
        for (int i = 0; i < samples; i++) {
            xs[i] = centreX + random.nextInt(radius * 2) - radius;
            zs[i] = centreZ + random.nextInt(radius * 2) - radius;
        }

        // Warm the JIT and the context before anything is timed, so the first measured loop is not
        // paying for class loading and compilation instead of sampling.
        final int warmup = Math.min(WARMUP_SAMPLES, samples);
        // Every sampler and vanilla are called here with the results discarded, so each timed path
        // has already run before measurement.
        for (int i = 0; i < warmup; i++) {
            terrain.preliminaryHeight(xs[i], zs[i]);
            terrain.surfaceHeight(xs[i], zs[i]);
            full.surfaceHeight(xs[i], zs[i]);
            full.surfaceHeightFull(xs[i], zs[i]);
            generator.getBaseHeight(xs[i], zs[i], Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
        }

        // Each array is filled at the same index as xs and zs, so any two can be compared column
        // by column.
        final int[] preliminary = new int[samples];
        final int[] terrainSeeded = new int[samples];
        final int[] fullSeeded = new int[samples];
        final int[] fullScan = new int[samples];
        final int[] vanilla = new int[samples];

        // Every timed pass runs over all columns on the calling thread, one mode after another, so
        // the microsecond figures are single-threaded.
        final double prelimUs = time(xs, zs, preliminary, terrain::preliminaryHeight);
        final double terrainUs = time(xs, zs, terrainSeeded, terrain::surfaceHeight);
        final double fullUs = time(xs, zs, fullSeeded, full::surfaceHeight);
        final double scanUs = time(xs, zs, fullScan, full::surfaceHeightFull);
        final double vanillaUs = time(xs, zs, vanilla, (x, z) -> generator.getBaseHeight(x, z,
                Heightmap.Types.OCEAN_FLOOR_WG, level, randomState));

        // Vanilla's OCEAN_FLOOR_WG is one above ours, which is the column's top solid block, so the
        // accuracy figures compare ours against vanilla minus one.
        out.add("=== Seed Renderer :: sampler validation ===");
        out.add(String.format(Locale.ROOT, "seed %d   samples %d   radius %d   centre %d,%d",
                level.getSeed(), samples, radius, centreX, centreZ));
        out.add(String.format(Locale.ROOT, "context build: %.2f ms   world Y [%d, %d)   cell height %d   sea level %d   cave-free density: %s",
                buildMs, terrain.minY(), terrain.maxY(), terrain.cellHeight(), terrain.seaLevel(),
                context.hasTerrainDensity() ? "available" : "UNAVAILABLE (fell back to final_density)"));

        out.add("-- accuracy vs vanilla OCEAN_FLOOR_WG (ours = topSolidY, vanilla = topSolidY+1) --");
        out.add(accuracy("seeded/full", fullSeeded, vanilla));
        out.add(accuracy("scan/full", fullScan, vanilla));
        out.add(accuracy("seeded/terrain", terrainSeeded, vanilla));
        out.add(accuracy("preliminary", preliminary, vanilla));
        out.add("   raw signed delta histogram (seeded/full): " + histogram(fullSeeded, vanilla));
        out.add("   seeded/full vs scan/full disagreement: " + disagreement(fullSeeded, fullScan) + " / " + samples);
        out.add("   terrain vs full (cost of skipping carvers): " + disagreement(terrainSeeded, fullSeeded)
                + " / " + samples);

        out.add("-- throughput, single thread --");
        out.add(timing("preliminary", prelimUs));
        out.add(timing("seeded / terrain", terrainUs));
        out.add(timing("seeded / full", fullUs));
        out.add(timing("scan / full", scanUs));
        out.add(timing("vanilla getBaseHeight", vanillaUs));
        out.add(String.format(Locale.ROOT, "   terrain vs full density: %.2fx faster   |   vs vanilla: preliminary %.0fx, terrain %.0fx",
                fullUs / terrainUs, vanillaUs / prelimUs, vanillaUs / terrainUs));
        out.add("   note: vanilla's per-column API builds a NoiseChunk per call, so this measures");
        out.add("   column-wise querying cost, not full chunk generation cost.");

        return out;
    }

    /**
     * Returns mean microseconds per column, meaning total elapsed nanoseconds divided by 1000 and
     * then by the column count. For example, 5,000,000 ns over 1000 columns gives 5.0 us/col. The
     * result of each call is written to out at the column's index.
     */
    private static double time(final int[] xs, final int[] zs, final int[] out,
                               final IntBinaryOperator sampler) {
        final long start = System.nanoTime();
        for (int i = 0; i < xs.length; i++) {
            out[i] = sampler.applyAsInt(xs[i], zs[i]);
        }
        return (System.nanoTime() - start) / 1000.0 / xs.length;
    }

    /**
     * Throughput is derived from the per-column time, so 5.0 us/col prints as 1000 / 5.0 = 200.0
     * thousand columns per second.
     */
    private static String timing(final String label, final double microsPerColumn) {
        return String.format(Locale.ROOT, "   %-24s %9.3f us/col   %9.1f k col/s",
                label, microsPerColumn, 1000.0 / microsPerColumn);
    }

    /**
     * Compares against vanilla minus one, because vanilla reports one above the top solid block.
     * So ours 63 against vanilla 64 counts as exact. Percentiles read the sorted absolute deltas;
     * with n = 1000, p50 is index 500 and p95 is index min(999, 950) = 950.
     */
    private static String accuracy(final String label, final int[] ours, final int[] vanilla) {
        final int n = ours.length;
        int exact = 0;
        long absSum = 0;
        int maxAbs = 0;
        final int[] absDeltas = new int[n];
        for (int i = 0; i < n; i++) {
            // Absolute value, so overshoot and undershoot count the same toward mean, percentiles
            // and max.
            final int abs = Math.abs(ours[i] - (vanilla[i] - 1));
            absDeltas[i] = abs;
            absSum += abs;
            maxAbs = Math.max(maxAbs, abs);
            if (abs == 0) {
                exact++;
            }
        }
        Arrays.sort(absDeltas);
        return String.format(Locale.ROOT,
                "   %-16s exact %5.1f%%   mean |d| %6.2f   p50 %3d   p95 %3d   max %4d",
                label, 100.0 * exact / n, (double) absSum / n,
                absDeltas[n / 2], absDeltas[Math.min(n - 1, (int) (n * 0.95))], maxAbs);
    }

    /**
     * Uses the raw signed difference without the minus-one shift, so a column that matches exactly
     * shows up under key -1. The output keeps the six most frequent deltas, formatted like "-1
     * x940  0 x30".
     */
    private static String histogram(final int[] ours, final int[] vanilla) {
        final Int2IntOpenHashMap map = new Int2IntOpenHashMap();
        for (int i = 0; i < ours.length; i++) {
            map.mergeInt(ours[i] - vanilla[i], 1, Integer::sum);
        }
        final List<Int2IntMap.Entry> entries = new ArrayList<>(map.int2IntEntrySet());
        // Sorted by count, highest first; deltas with equal counts keep whatever order the hash
        // map iterated them in.
        entries.sort(Comparator.comparingInt((Int2IntMap.Entry e) -> e.getIntValue()).reversed());
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(6, entries.size()); i++) {
            if (i > 0) {
                sb.append("  ");
            }
            sb.append(entries.get(i).getIntKey()).append(" x").append(entries.get(i).getIntValue());
        }
        return sb.toString();
    }

    /**
     * Counts indices where the two arrays hold different heights, and walks the length of a. Both
     * callers pass arrays of length samples.
     */
    private static int disagreement(final int[] a, final int[] b) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                n++;
            }
        }
        return n;
    }

}
