package mobius.seedrenderer.dh;

import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;

/**
 * Measures where the time goes while a column is produced: surface, biome and the rest.
 *
 * <p>{@code -Dseedrenderer.profileColumns=true} turns it on; it is off by default. One column in
 * {@code seedrenderer.profileColumnSample} is sampled, and a summary is logged every
 * {@code seedrenderer.profileColumnReport} sampled columns.
 */
public final class ColumnProfile {
    public static final boolean ENABLED = Boolean.getBoolean("seedrenderer.profileColumns");
    private static final int SAMPLE_EVERY = Integer.getInteger("seedrenderer.profileColumnSample", 64);
    /**
     * Read as an int and widened. The default logs once every 100,000 sampled columns.
     */
    private static final long REPORT_EVERY = Integer.getInteger("seedrenderer.profileColumnReport", 100_000);

    private static final AtomicLong COLUMNS = new AtomicLong();
    private static final AtomicLong SURFACE_NANOS = new AtomicLong();
    private static final AtomicLong BIOME_NANOS = new AtomicLong();
    private static final AtomicLong REST_NANOS = new AtomicLong();
    /**
     * Each thread keeps its own counter, so sampling needs no shared write. Each thread samples
     * every SAMPLE_EVERY-th of its own columns, which with the default is its 64th, 128th and so
     * on.
     */
    private static final ThreadLocal<int[]> COUNTER = ThreadLocal.withInitial(() -> new int[1]);

    private ColumnProfile() {
    }

    /**
     * Whether this column is one of the sampled ones.
     *
     * <p>Sampling keeps the instrument from adding clock reads to every column.
     */
    public static boolean sampleThisColumn() {
        if (!ENABLED) return false;
        int[] count = COUNTER.get();
        count[0]++;
        return count[0] % SAMPLE_EVERY == 0;
    }

    /** Record one column's three parts, in nanoseconds, and periodically log the running split. */
    public static void record(long surfaceNanos, long biomeNanos, long restNanos) {
        SURFACE_NANOS.addAndGet(surfaceNanos);
        BIOME_NANOS.addAndGet(biomeNanos);
        REST_NANOS.addAndGet(restNanos);
        long columns = COLUMNS.incrementAndGet();
        // incrementAndGet hands each count to exactly one caller, so only one thread logs at each
        // multiple.
        if (columns % REPORT_EVERY != 0) return;

        long surface = SURFACE_NANOS.get();
        long biome = BIOME_NANOS.get();
        long rest = REST_NANOS.get();
        // At least 1, so the percentages cannot divide by zero when every total is still zero.
        long whole = Math.max(1, surface + biome + rest);
        // The per-column figures are nanoseconds divided by sampled columns, then by 1,000 for
        // microseconds. For example, 5,000,000 ns over 1,000 columns prints 5.00.
        SeedRenderer.LOGGER.info(
            "[column] {} sampled | surface {}% ({}us) | biome {}% ({}us) | rest {}% ({}us)",
            columns,
            100 * surface / whole, String.format("%.2f", surface / (double) columns / 1_000),
            100 * biome / whole, String.format("%.2f", biome / (double) columns / 1_000),
            100 * rest / whole, String.format("%.2f", rest / (double) columns / 1_000));
    }
}
