package mobius.seedrenderer.sample;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Finds where a column stops being solid by querying a density function
 * directly: positive density is ground.
 *
 * <p>The search starts a margin above the preliminary height estimate, climbs
 * while it is still inside ground, and then descends cell by cell and bisects
 * the crossing it meets.
 */
public final class SeedHeightSampler {
   /** Density above which a block is solid. */
   private static final double SOLID_THRESHOLD = 0.0;

   /**
    * Blocks above the preliminary height the search starts from, at least;
    * set with {@code -Dseedrenderer.surfaceMargin}.
    */
   public static final int PRELIMINARY_MARGIN = Integer.getInteger("seedrenderer.surfaceMargin", 16);

   // The margin is at least this many preliminary cells.
   private static final int MARGIN_CELLS = 2;

   private static final double PRELIMINARY_THRESHOLD = 0.390625;

   // When set, the crossing is solved from the two bracketing densities instead
   // of bisected. Off by default.
   private static final boolean SOLVE_CROSSING = Boolean.parseBoolean(System.getProperty("seedrenderer.solveCrossing", "false"));

   private final LodNoiseContext.Probe surfaceDensity;
   private final LodNoiseContext.Probe preliminarySurfaceLevel;
   private final int minY;
   private final int maxY;
   private final int cellHeight;
   private final int seaLevel;

   /** How far above the estimate the search starts. */
   private final int margin;
   /**
    * How far below the estimate an answer may stand before the whole column is
    * searched instead.
    */
   private final int descentSanityGap;
   /** Caves are part of the searched density, so surfaces are found by the full search. */
   private final boolean cavesInDensity;
   private final int coarseStep;
   private TerrainLayers layers;

   private SeedHeightSampler(
       final LodNoiseContext.Probe surfaceDensity,
       final LodNoiseContext.Probe preliminarySurfaceLevel,
       final NoiseSettings noise,
       final int cellHeight,
       final int seaLevel,
       final int preliminaryCellHeight,
       final boolean cavesInDensity) {
      this.surfaceDensity = surfaceDensity;
      this.preliminarySurfaceLevel = preliminarySurfaceLevel;
      this.minY = noise.minY();
      this.maxY = noise.minY() + noise.height();
      this.cellHeight = cellHeight;
      this.seaLevel = seaLevel;
      // Example: with a preliminary cell height of 8 the margin is max(16, 16) = 16; with 16 it is
      // 32.
      this.margin = Math.max(SeedHeightSampler.PRELIMINARY_MARGIN, preliminaryCellHeight * MARGIN_CELLS);
      this.descentSanityGap = Math.max(SeedHeightSampler.PRELIMINARY_MARGIN, preliminaryCellHeight);
      this.cavesInDensity = cavesInDensity;
      // Coarsening only pays when the preliminary grid is coarser than the cell grid.
      this.coarseStep = cavesInDensity ? Math.max(cellHeight, preliminaryCellHeight) : cellHeight;
   }

   /**
    * A sampler over the chosen density of this context.
    */
   public static SeedHeightSampler of(final LodNoiseContext context, final SurfaceDensity surface) {
      // Without a separate terrain density, the terrain search runs on a density
      // that includes caves.
      final boolean cavesInDensity = surface == SurfaceDensity.TERRAIN && !context.hasTerrainDensity();
      return new SeedHeightSampler(
          context.densityFor(surface),
          context.preliminary(),
          context.noiseSettings(),
          context.cellHeight(),
          context.seaLevel(),
          context.preliminaryCellHeight(),
          cavesInDensity);
   }

   /** A sampler over the terrain density. */
   public static SeedHeightSampler of(final LodNoiseContext context) {
      return SeedHeightSampler.of(context, SurfaceDensity.TERRAIN);
   }

   public static SeedHeightSampler create(final RandomState randomState, final NoiseGeneratorSettings settings) {
      return SeedHeightSampler.of(LodNoiseContext.create(randomState, settings));
   }

   public int preliminaryHeight(final int blockX, final int blockZ) {
      // The cast truncates toward zero, and the clamp keeps the estimate within [minY, maxY - 1].
      return Mth.clamp((int) this.preliminarySurfaceLevel.sample(blockX, 0, blockZ), this.minY, this.maxY - 1);
   }

   public int surfaceHeight(final int blockX, final int blockZ) {
      if (this.layers != null) {
         return this.layeredTop(blockX, blockZ, this.cellHeight, preliminaryHeight(blockX, blockZ));
      }
      if (this.cavesInDensity) {
         return surfaceHeightFull(blockX, blockZ);
      }
      final int estimate = preliminaryHeight(blockX, blockZ);

      // Start a margin above the estimate and climb while still inside ground.
      int y = Math.min(this.maxY - 1, estimate + this.margin);
      double density = densityAt(blockX, y, blockZ);
      // The climb is capped at maxY - 1. A column solid to the top stops there with positive
      // density, and surfaceHeightFrom then returns maxY - 1.
      while (y < this.maxY - 1 && density > SeedHeightSampler.SOLID_THRESHOLD) {
         SearchCost.countClimb();
         y = Math.min(this.maxY - 1, y + this.cellHeight);
         density = densityAt(blockX, y, blockZ);
      }
      // The climb's last height and density are passed on, so that sample is not evaluated again.
      int surface = standingGround(blockX, blockZ, surfaceHeightFrom(blockX, blockZ, y, density), estimate);
      // An answer this far under the estimate is not trusted; the whole column
      // is searched instead.
      if (surface < estimate - this.descentSanityGap) {
         surface = surfaceHeightFull(blockX, blockZ);
      }
      // Only this path ends a column for SearchCost; the layered and caves branches return before
      // it.
      SearchCost.endColumn();

      if (MarginCheck.sampleThisColumn()) {
         // Sampled columns also run the full search, roughly doubling their cost.
         MarginCheck.record(surface, surfaceHeightFull(blockX, blockZ));
      }

      return surface;
   }

   /** Most floating blobs stepped down through before the found top is kept. */
   private static final int MOST_BLOBS = 4;

   /**
    * Steps down from a surface found at least a cell above the estimate when
    * the block a cell below it is open: the solid run there is a floating blob,
    * and the search continues under it.
    */
   private int standingGround(final int blockX, final int blockZ, final int surface, final int estimate) {
      int top = surface;
      // Only surfaces at least a cell above the estimate are examined, and at most MOST_BLOBS
      // blobs are stepped through.
      for (int blob = 0; blob < MOST_BLOBS && top - estimate >= this.cellHeight; blob++) {
         final int cellBelow = top - this.cellHeight;
         if (cellBelow <= this.minY || isSolid(blockX, cellBelow, blockZ)) {
            return top;
         }
         // Walk down to the bottom of this blob, then search below it.
         int floor = top;
         // Bounded by cellBelow, which is open, so this takes at most cellHeight samples.
         while (floor > cellBelow && isSolid(blockX, floor - 1, blockZ)) {
            floor--;
         }
         if (floor - 1 <= this.minY) {
            return top;
         }
         // floor - 1 is open here, and its density is not known, so NaN is passed.
         top = surfaceHeightFrom(blockX, blockZ, floor - 1, Double.NaN);
         // When nothing lies under the blob, this returns minY - 1 rather than the blob's top.
         if (top < this.minY) {
            return top;
         }
      }
      return top;
   }

   void useLayers(final TerrainLayers layers) {
      // Layers are not used where caves are part of the searched density.
      this.layers = this.cavesInDensity ? null : layers;
   }

   public boolean layered() {
      return this.layers != null;
   }

   /**
    * The top of the ground at this column, walked down on a grid of {@code step}
    * from within the layers' reach above the estimate.
    */
   public int layeredSurface(final int blockX, final int blockZ, final int step) {
      return this.layeredTop(blockX, blockZ, step, preliminaryHeight(blockX, blockZ));
   }

   /**
    * Walks the column down and reports every run of solid blocks, topmost first,
    * as bottom and top pairs in {@code runs}, returning how many there are.
    *
    * <p>Both the top and the bottom of a run are bisected. The walk for a run's
    * bottom goes no deeper than the layers' reach below the estimate; the last
    * run that fits is taken down to the bottom of the build.
    */
   public int layeredColumn(final int blockX, final int blockZ, final int step, final int[] runs) {
      final int estimate = preliminaryHeight(blockX, blockZ);
      int top = layeredTop(blockX, blockZ, step, estimate);
      if (top < this.minY) {
         return 0;
      }

      // layers must be non-null here and in layeredTop; callers check layered() first.
      final int bottom = Math.max(this.minY, estimate - this.layers.reachDown());
      int count = 0;
      while (true) {
         final int floor;
         // runs holds runs.length / 2 pairs, and the last pair is kept for a run forced down to
         // minY. Example: a length of 8 allows four runs, and the fourth always ends at minY.
         if (count + 1 < runs.length / 2) {
            // A run still solid at the reach limit comes back as minY, which ends the walk.
            floor = runBottom(blockX, blockZ, top, step, bottom);
         } else {
            // No room for another run: this one reaches the bottom of the build.
            floor = this.minY;
         }
         runs[2 * count] = floor;
         runs[2 * count + 1] = top;
         count++;
         if (floor <= this.minY) {
            return count;
         }
         top = topBelow(blockX, blockZ, floor - 1, step);
         if (top < this.minY) {
            return count;
         }
      }
   }

   /**
    * The top of the ground, walked down on the step grid from the layers' reach
    * above the estimate. Where the first sample is already solid, the walk goes
    * up instead until it meets open air or the top of the build.
    */
   private int layeredTop(final int blockX, final int blockZ, final int step, final int estimate) {
      final int build = this.maxY - 1;
      // Example: minY -64, step 16 and a start of 100 align to -64 + 10 * 16 = 96.
      int y = alignedAtOrBelow(Math.min(build, estimate + this.layers.reachUp()), step);
      // MIN_VALUE marks that no open sample has been seen yet. Any other value is the last open
      // height above y.
      int open = Integer.MIN_VALUE;
      while (y >= this.minY) {
         if (densityAt(blockX, y, blockZ) > SOLID_THRESHOLD) {
            if (open != Integer.MIN_VALUE) {
               return binarySearchSurface(blockX, blockZ, y, open);
            }
            // Started inside ground: climb until open.
            int solid = y;
            while (solid < build) {
               final int above = Math.min(build, solid + step);
               if (!isSolid(blockX, above, blockZ)) {
                  return binarySearchSurface(blockX, blockZ, solid, above);
               }
               solid = above;
            }
            // The column is solid up to the top of the build.
            return build;
         }
         open = y;
         y -= step;
      }
      return this.minY - 1;
   }

   /** The bottom of the run whose top is {@code top}: down until the cells stop being solid. */
   private int runBottom(final int blockX, final int blockZ, final int top, final int step, final int lowestY) {
      int floor = top;
      int y = alignedAtOrBelow(top - 1, step);
      while (y >= lowestY) {
         if (!isSolid(blockX, y, blockZ)) {
            return binarySearchSlabBottom(blockX, blockZ, y, floor);
         }
         floor = y;
         y -= step;
      }
      // A run still solid at lowestY is reported as reaching the bottom of the build.
      return this.minY;
   }

   /** The next run down: where a walk down through air from {@code from} meets ground again. */
   private int topBelow(final int blockX, final int blockZ, final int from, final int step) {
      int open = from;
      int y = alignedAtOrBelow(from - 1, step);
      while (y >= this.minY) {
         if (densityAt(blockX, y, blockZ) > SOLID_THRESHOLD) {
            return binarySearchSurface(blockX, blockZ, y, open);
         }
         open = y;
         y -= step;
      }
      return this.minY - 1;
   }

   /** The nearest height at or below {@code y} on the step grid counted from the bottom of the build. */
   private int alignedAtOrBelow(final int y, final int step) {
      // floorDiv rounds down for heights below minY as well, where plain division would round
      // toward minY.
      return this.minY + Math.floorDiv(y - this.minY, step) * step;
   }

   /**
    * The topmost surface of the column, searched from the top of the build.
    *
    * <p>Where the coarse step is wider than a cell, the column is first walked
    * down on the coarse step, and the cell search starts one coarse step above
    * the first solid sample.
    */
   public int surfaceHeightFull(final int blockX, final int blockZ) {
      if (this.coarseStep <= this.cellHeight) {
         return surfaceHeightFrom(blockX, blockZ, this.maxY - 1, Double.NaN);
      }

      // minY itself is never sampled here; a column open down to minY falls through to the search
      // below.
      for (int y = this.maxY - 1; y > this.minY; y -= this.coarseStep) {
         if (densityAt(blockX, y, blockZ) > SOLID_THRESHOLD) {
            // The crossing lies between y and the previous open sample one coarse step above.
            return surfaceHeightFrom(blockX, blockZ, Math.min(this.maxY - 1, y + this.coarseStep), Double.NaN);
         }
         SearchCost.countDescent();
      }
      return surfaceHeightFrom(blockX, blockZ, Math.min(this.maxY - 1, this.minY + this.coarseStep), Double.NaN);
   }

   /**
    * The highest surface at or below {@code ceilingY}, searched from the first
    * height on the cell grid down from the top of the build that is not above
    * the ceiling.
    */
   public int surfaceHeightBelow(final int blockX, final int blockZ, final int ceilingY) {
      final int top = this.maxY - 1;
      final int ceiling = Math.min(ceilingY, top);
      // Rounds the distance below the top up to whole cells. Example: top 319, ceiling 300, cell 8
      // gives (19 + 7) / 8 = 3, so the origin is 319 - 24 = 295.
      final int origin = top - (top - ceiling + this.cellHeight - 1) / this.cellHeight * this.cellHeight;
      return surfaceHeightFrom(blockX, blockZ, Math.max(origin, this.minY), Double.NaN);
   }

   /**
    * Descends cell by cell from {@code startY} to the first solid sample and
    * bisects the crossing above it. Returns {@code minY - 1} when the column is
    * open down to the bottom of the build.
    *
    * @param startY       the first height sampled
    * @param startDensity its density if already known, or NaN
    */
   private int surfaceHeightFrom(final int blockX, final int blockZ, final int startY, final double startDensity) {
      // airY starts one block above startY, so a solid first sample bisects to startY itself.
      int airY = startY + 1;
      int y = startY;
      double airDensity = Double.NaN;
      double known = startDensity;
      while (true) {
         final double density = Double.isNaN(known) ? densityAt(blockX, y, blockZ) : known;
         // The known density applies to the first sample only.
         known = Double.NaN;
         if (density > SOLID_THRESHOLD) {
            int solidY = y;
            // Skipped when the first sample is solid or the bracket is already one block wide.
            if (SurfaceCrossingCheck.ENABLED && !Double.isNaN(airDensity) && airY - solidY > 1) {
               SurfaceCrossingCheck.record(solidY, airY, density, airDensity,
                   SeedHeightSampler.SOLID_THRESHOLD, binarySearchSurface(blockX, blockZ, solidY, airY));
            }
            if (SOLVE_CROSSING && !Double.isNaN(airDensity) && airY - solidY > 1) {
               return solvedSurface(solidY, airY, density, airDensity);
            }
            return binarySearchSurface(blockX, blockZ, solidY, airY);
         }
         airY = y;
         airDensity = density;
         if (y == this.minY) {
            return this.minY - 1;
         }
         SearchCost.countDescent();
         // The last step is clamped to minY, so the bottom of the build is sampled exactly once.
         y = Math.max(this.minY, y - this.cellHeight);
      }
   }

   /**
    * Where the density crosses the threshold between the two samples, placed by
    * linear interpolation of the samples and floored to a block.
    */
   private static int solvedSurface(final int solidY, final int airY, final double solidDensity, final double airDensity) {
      final double span = solidDensity - airDensity;
      // Both samples lie on the same side of the threshold, so there is no crossing to place and
      // no division by zero.
      if (span <= 0.0) {
         return solidY;
      }
      final double fraction = (solidDensity - SeedHeightSampler.SOLID_THRESHOLD) / span;
      // Example: solidY 64, airY 72, densities 0.3 and -0.1 give a span of 0.4 and a fraction of
      // 0.75, so the result is 64 + 6 = 70.
      return solidY + (int) Math.floor(fraction * (airY - solidY));
   }

   private int binarySearchSurface(final int blockX, final int blockZ, int solidY, int airY) {
      // Invariant: solidY is solid and airY is open. The result is the highest solid block below
      // airY when only one crossing lies between them.
      while (airY - solidY > 1) {
         final int midY = solidY + (airY - solidY) / 2;
         if (isSolid(blockX, midY, blockZ)) {
            solidY = midY;
         } else {
            airY = midY;
         }
      }
      return solidY;
   }

   /**
    * The bottom of the solid slab whose top is {@code topY}: down a cell at a
    * time until a sample is open, then bisected. Returns {@code minY} when the
    * slab reaches the bottom of the build.
    */
   public int slabBottom(final int blockX, final int blockZ, final int topY) {
      // topY is taken as solid and is not sampled.
      int ceilingY = topY;
      int y = topY;
      while (y > this.minY) {
         y = Math.max(this.minY, y - this.cellHeight);
         if (!isSolid(blockX, y, blockZ)) {
            return binarySearchSlabBottom(blockX, blockZ, y, ceilingY);
         }
         ceilingY = y;
      }
      return this.minY;
   }

   /** The lowest solid block between an open {@code airY} and a solid {@code solidY} above it. */
   private int binarySearchSlabBottom(final int blockX, final int blockZ, int airY, int solidY) {
      // Invariant: airY is open and solidY is solid. The result is the lowest solid block above
      // airY.
      while (solidY - airY > 1) {
         final int midY = airY + (solidY - airY) / 2;
         if (isSolid(blockX, midY, blockZ)) {
            solidY = midY;
         } else {
            airY = midY;
         }
      }
      return solidY;
   }

   public boolean solidAt(final int blockX, final int blockY, final int blockZ) {
      return isSolid(blockX, blockY, blockZ);
   }

   /** A density sample counted toward {@link SearchCost}. */
   private double densityAt(final int blockX, final int blockY, final int blockZ) {
      // Only these samples are counted. isSolid samples, including every bisection step, are not.
      SearchCost.countEvaluation();
      return this.surfaceDensity.sample(blockX, blockY, blockZ);
   }

   private boolean isSolid(final int blockX, final int blockY, final int blockZ) {
      return this.surfaceDensity.sample(blockX, blockY, blockZ) > SOLID_THRESHOLD;
   }

   public int seaLevel() {
      return this.seaLevel;
   }

   public int minY() {
      return this.minY;
   }

   public int maxY() {
      return this.maxY;
   }

   public int cellHeight() {
      return this.cellHeight;
   }
}
