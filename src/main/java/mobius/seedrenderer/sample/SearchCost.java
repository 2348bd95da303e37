package mobius.seedrenderer.sample;

import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.dh.ColumnProfile;

/**
 * Counts the density evaluations, descent steps and climb steps the column
 * search spends, and logs their means per column every {@link #REPORT_EVERY}
 * columns.
 *
 * <p>Does nothing unless {@link ColumnProfile#ENABLED} is set.
 */
public final class SearchCost {
   private static final long REPORT_EVERY = 200_000;

   /**
    * Evaluations go into a per-thread slot and are added to the shared total only at endColumn, so
    * the hot path touches no shared counter. Evaluations made outside surfaceHeight stay in the
    * slot until that thread's next endColumn.
    */
   private static final ThreadLocal<int[]> PER_COLUMN = ThreadLocal.withInitial(() -> new int[1]);

   private static final AtomicLong COLUMNS = new AtomicLong();
   private static final AtomicLong EVALUATIONS = new AtomicLong();
   private static final AtomicLong DESCENTS = new AtomicLong();
   private static final AtomicLong CLIMBS = new AtomicLong();
   private static final AtomicLong CLIMBED_COLUMNS = new AtomicLong();

   private SearchCost() {
   }

   /** One density evaluation by the column search. */
   public static void countEvaluation() {
      if (ColumnProfile.ENABLED) {
         PER_COLUMN.get()[0]++;
      }
   }

   /**
    * One downward step of a column search.
    */
   public static void countDescent() {
      if (ColumnProfile.ENABLED) {
         DESCENTS.incrementAndGet();
      }
   }

   /**
    * One upward step while the search's starting point is still inside ground.
    */
   public static void countClimb() {
      if (ColumnProfile.ENABLED) {
         CLIMBS.incrementAndGet();
      }
   }

   /**
    * Adds this thread's evaluations to the total and clears the slot before counting the column.
    */
   public static void endColumn() {
      if (!ColumnProfile.ENABLED) {
         return;
      }

      final int[] perColumn = PER_COLUMN.get();
      EVALUATIONS.addAndGet(perColumn[0]);
      perColumn[0] = 0;

      final long columns = COLUMNS.incrementAndGet();
      // The totals are read while other threads may still be adding to them, so the logged means
      // are approximate.
      if (columns % REPORT_EVERY == 0) {
         SeedRenderer.LOGGER.info(
             "[search] {} columns | {} evaluations each | {} descent steps | {} climb steps",
             columns,
             String.format("%.2f", (double) EVALUATIONS.get() / columns),
             String.format("%.2f", (double) DESCENTS.get() / columns),
             String.format("%.3f", (double) CLIMBS.get() / columns));
      }
   }
}
