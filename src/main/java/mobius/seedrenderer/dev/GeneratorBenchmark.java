package mobius.seedrenderer.dev;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import mobius.seedrenderer.dh.ThroughputLimits;
import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Measures our seed-only sampler against vanilla's own height query, and times vanilla chunk
 * generation.
 *
 * <p>Both column measurements are timed the same way: the calling thread's own CPU time when the JVM
 * offers it, after a warmup, with the result folded into a total so nothing is discarded.
 */
public final class GeneratorBenchmark {

    /** Columns sampled before timing starts. */
    private static final int WARMUP_COLUMNS = 2_000;
    /** A default number of columns to benchmark. */
    public static final int DEFAULT_COLUMNS = 20_000;

    /** The most recent seed-sampler cost per column, in microseconds. */
    private static volatile double lastMicrosPerColumn;

    /** How long {@link #measureSampler} keeps sampling, by the wall clock. */
    private static final long MIN_MEASURE_NANOS = 2_000_000_000L;

    /**
     * CPU time per column of the seed sampler, in microseconds, sampled around {@code (centreX, centreZ)}
     * for at least {@link #MIN_MEASURE_NANOS}. Falls back to the wall clock when the JVM cannot time the
     * thread's CPU, and returns 0 when the generator is not noise-based.
     */
    public static double measureSampler(final ServerLevel level, final int centreX, final int centreZ) {
        final ChunkGenerator generator = level.getChunkSource().getGenerator();
        if (!(generator instanceof NoiseBasedChunkGenerator noise)) {
            return 0;
        }
        final RandomState random = level.getChunkSource().randomState();
        final NoiseGeneratorSettings settings = noise.generatorSettings().value();
        final SeedColumnSampler sampler =
                SeedColumnSampler.create(random, settings, generator.getBiomeSource());

        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        final boolean cpuAvailable = threads.isCurrentThreadCpuTimeSupported();

        long sink = 0;
        for (int i = 0; i < WARMUP_COLUMNS; i++) {
            // The warmup walks a grid 256 wide. Its 2000 columns fill 7 rows and 208 of an eighth,
            // so z runs from +0 to +7.
            sink += sampler.surfaceHeight(centreX + (i & 0xFF), centreZ + (i >> 8),
                    SampleQuality.STANDARD, 1);
        }

        // Start and end must come from the same clock. When CPU time is unavailable, both ends
        // fall back to System.nanoTime.
        final long cpuStart = cpuAvailable ? threads.getCurrentThreadCpuTime() : System.nanoTime();
        final long wallStart = System.nanoTime();
        int columns = 0;
        // Time is checked only between batches of 4096. The run lasts at least 2 s and overshoots
        // by up to one batch. columns is always a positive multiple of 4096, so the division below
        // never divides by zero.
        while (System.nanoTime() - wallStart < MIN_MEASURE_NANOS) {
            for (int i = 0; i < 4_096; i++) {
                // The timed columns walk a grid 1024 wide. Column 5000 lands at x + 904, z + 4.
                final int x = centreX + ((columns + i) & 1023);
                final int z = centreZ + ((columns + i) >> 10);
                sink += sampler.surfaceHeight(x, z,
                        SampleQuality.STANDARD, 1);
            }
            columns += 4_096;
        }
        final long elapsed = (cpuAvailable ? threads.getCurrentThreadCpuTime() : System.nanoTime()) - cpuStart;
        // Comparing the running sum keeps every sampled result in use, so the JIT cannot drop the
        // sampling calls. The sum is not expected to reach Long.MIN_VALUE.
        if (sink == Long.MIN_VALUE) {
            return 0;
        }
        // The nanosecond total is turned into microseconds per column. For example, 2.4e9 ns over
        // 409600 columns gives about 5.86 µs.
        lastMicrosPerColumn = (elapsed / 1000.0) / columns;
        return lastMicrosPerColumn;
    }

    public static double lastMicrosPerColumn() {
        return lastMicrosPerColumn;
    }

    private GeneratorBenchmark() {
    }

    /**
     * Wall-clock nanoseconds per chunk for vanilla to bring {@code chunks} chunks, laid out in a square
     * from the origin chunk, to {@code TERRAIN}; -1 when none were generated or a request failed.
     *
     * <p>{@link #run} times vanilla's inner height query, which builds a whole {@code NoiseChunk} to
     * answer one column and throws it away; this times whole chunks instead.
     */
    public static long timeVanillaChunks(final ServerLevel level, final int chunks, final int originChunkX, final int originChunkZ) {
        final long started = System.nanoTime();
        int generated = 0;
        // Chunks fill rows of side chunks. A request of 10 gives side 4 and rows of 4, 4 and 2.
        final int side = (int) Math.ceil(Math.sqrt(chunks));
        for (int i = 0; i < chunks; i++) {
            final int chunkX = originChunkX + (i % side);
            final int chunkZ = originChunkZ + (i / side);
            try {
                // Ask only for the TERRAIN stage, not a finished chunk.
                if (level.getChunk(chunkX, chunkZ, ChunkStatus.TERRAIN, true) != null) {
                    generated++;
                }
            } catch (final RuntimeException refused) {
                // A refused request leaves no usable figure.
                return -1;
            }
        }
        // The whole loop's time is divided by the number of chunks generated, including any time
        // spent on null answers.
        return generated == 0 ? -1 : (System.nanoTime() - started) / Math.max(1, generated);
    }

    /**
     * Run the benchmark and return report lines.
     *
     * @param columns how many columns to time on each side, rounded up to a square
     * @param spacing blocks between sampled columns
     */
    public static List<String> run(final ServerLevel level, final int columns, final int spacing,
                                   final int centreX, final int centreZ) {
        final List<String> report = new ArrayList<>();
        final ChunkGenerator generator = level.getChunkSource().getGenerator();
        if (!(generator instanceof NoiseBasedChunkGenerator noise)) {
            report.add("Not a noise-based generator; nothing to compare against.");
            return report;
        }

        final RandomState random = level.getChunkSource().randomState();
        final NoiseGeneratorSettings settings = noise.generatorSettings().value();
        final SeedColumnSampler sampler =
                SeedColumnSampler.create(random, settings, generator.getBiomeSource());

        // The column count is rounded up to a full square. A request of 20000 gives side 142 and
        // times 20164 columns.
        final int side = (int) Math.ceil(Math.sqrt(columns));
        final int[] xs = new int[side * side];
        final int[] zs = new int[side * side];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = centreX + (i % side) * spacing;
            zs[i] = centreZ + (i / side) * spacing;
        }

        // Warm both paths before either is timed, so class-loading and first-touch costs land on
        // neither side's measurement.
        int warmup = Math.min(WARMUP_COLUMNS, xs.length);
        long sink = 0;
        for (int i = 0; i < warmup; i++) {
            sink += sampler.surfaceHeight(xs[i], zs[i], SampleQuality.STANDARD, 1);
            sink += generator.getBaseHeight(xs[i], zs[i], Heightmap.Types.OCEAN_FLOOR_WG, level, random);
        }

        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        final boolean cpuTimeAvailable = threads.isCurrentThreadCpuTimeSupported();
        final long ourCpuStart = cpuTimeAvailable ? threads.getCurrentThreadCpuTime() : 0;
        final long ourStart = System.nanoTime();
        for (int i = 0; i < xs.length; i++) {
            sink += sampler.surfaceHeight(xs[i], zs[i], SampleQuality.STANDARD, 1);
        }
        final long ourWall = System.nanoTime() - ourStart;
        final long ourCpu = cpuTimeAvailable ? threads.getCurrentThreadCpuTime() - ourCpuStart : ourWall;

        // Vanilla is timed after ours, on the same thread, with the same columns and random state.
        final long theirCpuStart = cpuTimeAvailable ? threads.getCurrentThreadCpuTime() : 0;
        final long theirStart = System.nanoTime();
        for (int i = 0; i < xs.length; i++) {
            sink += generator.getBaseHeight(xs[i], zs[i], Heightmap.Types.OCEAN_FLOOR_WG, level, random);
        }
        final long theirWall = System.nanoTime() - theirStart;
        final long theirCpu = cpuTimeAvailable ? threads.getCurrentThreadCpuTime() - theirCpuStart : theirWall;

        if (sink == Long.MIN_VALUE) {
            report.add(""); // keeps `sink` live; unreachable in practice
        }

        final int sampled = xs.length;
        final double ourMicros = (ourCpu / 1000.0) / sampled;
        // run also records its own figure, taken on the spaced grid. Whichever of the two methods
        // ran last decides lastMicrosPerColumn.
        lastMicrosPerColumn = ourMicros;
        final double theirMicros = (theirCpu / 1000.0) / sampled;

        report.add("Seed Renderer benchmark — single thread, " + sampled + " columns, spacing " + spacing);
        report.add("  seed " + level.getSeed() + " at " + centreX + ", " + centreZ);
        report.add("  " + ThroughputLimits.summary());
        report.add("");
        report.add(String.format("  seed sampler      %8.3f us/column   (%s wall)",
                ourMicros, millis(ourWall)));
        report.add(String.format("  vanilla height    %8.3f us/column   (%s wall)",
                theirMicros, millis(theirWall)));
        report.add("");
        // What one chunk's worth of our work costs, against which a rate of chunks can be priced.
        report.add(String.format("  our cost per chunk-equivalent   %8.1f us",
                ourMicros * 256.0));
        report.add("");
        report.add("  The per-column figure above is NOT a fair baseline: getBaseHeight builds a whole");
        report.add("  NoiseChunk to answer one column and throws it away. Vanilla amortises that over");
        report.add("  256 columns when it builds a chunk. Run /seedrenderer benchmarkchunks for the");
        report.add("  comparison that matters.");
        if (!cpuTimeAvailable) {
            report.add("  (CPU timing unavailable on this JVM; wall clock used instead.)");
        }
        return report;
    }

    private static String millis(final long nanos) {
        return String.format("%.1f ms", nanos / 1_000_000.0);
    }
}
