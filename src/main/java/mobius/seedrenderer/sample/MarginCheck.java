package mobius.seedrenderer.sample;

import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.dh.ColumnProfile;

/**
 * Compares the surface found with the preliminary margin against a full scan on a sample of columns, and logs the error.
 */
public final class MarginCheck {

    /**
     * Check one column in this many.
     */
    private static final int SAMPLE_EVERY = 64;

    private static final long REPORT_EVERY = 5_000L;

    /**
     * A per-thread counter, so each thread checks every 64th of its own columns without
     * contention.
     */
    private static final ThreadLocal<int[]> COUNTER = ThreadLocal.withInitial(() -> new int[1]);
    private static final AtomicLong SAMPLES = new AtomicLong();
    private static final AtomicLong MISMATCHES = new AtomicLong();
    private static final AtomicLong TOTAL_ERROR = new AtomicLong();
    private static final AtomicLong WORST_ERROR = new AtomicLong();

    private MarginCheck() {
    }

    /**
     * Whether this column should be checked; only while column profiling is enabled.
     */
    public static boolean sampleThisColumn() {
        if (!ColumnProfile.ENABLED) {
            return false;
        }
        final int[] counter = COUNTER.get();
        counter[0]++;

        // The first column checked on a thread is its 64th.
        return counter[0] % SAMPLE_EVERY == 0;
    }

    /**
     * Record one checked column and log a summary every {@link #REPORT_EVERY} checks.
     */
    public static void record(final int seeded, final int fullScan) {
        final int error = Math.abs(seeded - fullScan);
        if (error != 0) {
            MISMATCHES.incrementAndGet();
            TOTAL_ERROR.addAndGet(error);
            // accumulateAndGet keeps the true maximum under concurrent updates.
            WORST_ERROR.accumulateAndGet(error, Math::max);
        }

        final long samples = SAMPLES.incrementAndGet();
        // Report periodically
        if (samples % REPORT_EVERY == 0) {
            final long mismatches = MISMATCHES.get();

            SeedRenderer.LOGGER
                    .info("[margin] {} | {} checked | {} wrong ({}%) | mean error when wrong {} | worst {}", "margin=" + SeedHeightSampler.PRELIMINARY_MARGIN,
                            samples, mismatches, String.format("%.3f", 100.0 * mismatches / samples), mismatches == 0 ? "-" : String
                                    .format("%.1f", (double) TOTAL_ERROR.get() / mismatches), WORST_ERROR.get());
        }
    }
}
