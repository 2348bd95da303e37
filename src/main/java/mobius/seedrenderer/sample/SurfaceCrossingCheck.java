/*
 * Called from the surface search when this check is on and the two bracketing samples lie more
 * than a block apart; each call solves the crossing itself and scores it against the bisected
 * block. Counters are static atomics shared by every thread, read one by one when a report is due.
 */
package mobius.seedrenderer.sample;

import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;

/**
 * Compares the surface block a bisection finds with the one solved from the two
 * densities bracketing the crossing, and logs how often they agree every
 * {@link #REPORT_EVERY} samples.
 *
 * <p>Enabled by {@code -Dseedrenderer.checkCrossing=true}.
 */
public final class SurfaceCrossingCheck {
   /**
    * Boolean.getBoolean is true only when the property equals "true", ignoring case.
    */
   public static final boolean ENABLED = Boolean.getBoolean("seedrenderer.checkCrossing");

   private static final long REPORT_EVERY = 200_000;

   private static final AtomicLong SAMPLES = new AtomicLong();
   private static final AtomicLong EXACT = new AtomicLong();
   private static final AtomicLong WITHIN_ONE = new AtomicLong();
   private static final AtomicLong TOTAL_ERROR = new AtomicLong();
   private static final AtomicLong WORST_ERROR = new AtomicLong();

   private SurfaceCrossingCheck() {
   }

   public static void record(
       final int solidY,
       final int airY,
       final double solidDensity,
       final double airDensity,
       final double threshold,
       final int searched) {
      final double span = solidDensity - airDensity;
      // A non-positive span also avoids dividing by zero; such calls return before any counter
      // moves.
      if (span <= 0.0) {
         return;
      }
      final double fraction = (solidDensity - threshold) / span;
      // Example: solidY 60, airY 64, densities 0.3 and -0.1, threshold 0 give span 0.4, fraction
      // 0.75, solved 60 + 3 = 63.
      final int solved = solidY + (int) Math.floor(fraction * (airY - solidY));

      final int error = Math.abs(solved - searched);
      if (error == 0) {
         EXACT.incrementAndGet();
      }
      if (error <= 1) {
         WITHIN_ONE.incrementAndGet();
      }
      TOTAL_ERROR.addAndGet(error);
      // Keeps the largest error any thread has recorded, without a lock.
      WORST_ERROR.accumulateAndGet(error, Math::max);

      // Counted last, so each report's denominator includes the current sample.
      final long samples = SAMPLES.incrementAndGet();
      if (samples % REPORT_EVERY == 0) {
         SeedRenderer.LOGGER.info(
             "[crossing] {} samples | exact {}% | within 1 block {}% | mean error {} | worst {}",
             samples,
             String.format("%.2f", 100.0 * EXACT.get() / samples),
             String.format("%.2f", 100.0 * WITHIN_ONE.get() / samples),
             String.format("%.3f", (double) TOTAL_ERROR.get() / samples),
             WORST_ERROR.get());
      }
   }
}
