/*
 * Gathers process-wide quad tree walk timings in lock-free counters and formats them as a rate, a
 * mean and a worst time.
 */
package mobius.seedrenderer.dh;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts how often the quad tree is walked and what each walk costs.
 */
public final class QuadTreeTickProbe
{
    private static final AtomicLong WALKS = new AtomicLong();
    private static final AtomicLong TOTAL_NANOS = new AtomicLong();
    private static final AtomicLong SLOWEST_NANOS = new AtomicLong();
    private static final AtomicLong FIRST_WALK_AT = new AtomicLong();

    private QuadTreeTickProbe()
    {
    }

    /** @param nanos how long this walk took to finish. */
    public static void recordWalk(long nanos)
    {
        // Backdates the start by this walk's duration so the rate covers the first walk too;
        // compareAndSet keeps only the first caller's value.
        FIRST_WALK_AT.compareAndSet(0, System.nanoTime() - nanos);
        WALKS.incrementAndGet();
        TOTAL_NANOS.addAndGet(nanos);
        SLOWEST_NANOS.accumulateAndGet(nanos, Math::max);
    }

    public static String summary()
    {
        long walks = WALKS.get();
        if (walks == 0)
        {
            return "walks=0";
        }
        // Clamped to 1 ns so the rate never divides by zero: 10 walks over 2 s gives 5.0/s. Mean
        // and max truncate to whole milliseconds.
        long since = Math.max(1, System.nanoTime() - FIRST_WALK_AT.get());
        double perSecond = walks / (since / 1_000_000_000.0);
        return String.format(
                "walks=%d %.1f/s avg=%dms max=%dms",
                walks,
                perSecond,
                TOTAL_NANOS.get() / walks / 1_000_000,
                SLOWEST_NANOS.get() / 1_000_000
        );
    }
}
