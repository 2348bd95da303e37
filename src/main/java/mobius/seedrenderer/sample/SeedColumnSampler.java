package mobius.seedrenderer.sample;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.material.MaterialSystem;

/**
 * Answers per-column questions for one seed: heights, solidity, biome and the end island field. It
 * holds one height sampler over the terrain density and one over the full density. The biome cache
 * and the interpolation flag are mutable instance state, so an instance serves one caller at a
 * time.
 */
public final class SeedColumnSampler {
   private final SeedHeightSampler terrainHeights;
   private final SeedHeightSampler fullHeights;
   private final LodNoiseContext context;
   private final int cellWidth;
   /**
    * Mirrors the context's interpolation setting, so that interpolateFor calls the context only
    * when the setting changes.
    */
   private boolean interpolating = true;
   private final MaterialSystem materialSystem;
   private final BiomeResolver biomes;
   private final int seaLevel;
   private final int minY;
   private final int maxY;

   // Consecutive queries often fall in the same quart, so the last answer is
   // kept and reused.
   private Holder<Biome> lastBiome;
   /**
    * These are meaningful only while lastBiome is non-null. The null check keeps the zeroed quart
    * from matching a first query at quart 0, 0, 0.
    */
   private int lastQuartX;
   private int lastQuartY;
   private int lastQuartZ;

   /** Lowest value the end island field takes. */
   public static final double ISLAND_FLOOR = -0.84375;

   private SeedColumnSampler(
       final LodNoiseContext context,
       final BiomeSource biomeSource,
       final MaterialSystem materialSystem) {
      this.terrainHeights = SeedHeightSampler.of(context, SurfaceDensity.TERRAIN);
      this.fullHeights = SeedHeightSampler.of(context, SurfaceDensity.FULL);
      this.context = context;
      this.cellWidth = context.cellWidth();
      this.materialSystem = materialSystem;
      this.biomes = biomeSource.createResolver(context.climateSampler());
      this.seaLevel = context.seaLevel();
      this.minY = this.terrainHeights.minY();
      this.maxY = this.terrainHeights.maxY();
   }

   /** A sampler without terrain layers. */
   public static SeedColumnSampler create(
       final RandomState randomState, final NoiseGeneratorSettings settings, final BiomeSource biomeSource) {
      return create(randomState, settings, biomeSource, null);
   }

   /**
    * A sampler whose terrain heights walk the given layers, or a single surface
    * when {@code layers} is null.
    */
   public static SeedColumnSampler create(
       final RandomState randomState,
       final NoiseGeneratorSettings settings,
       final BiomeSource biomeSource,
       final TerrainLayers layers) {
      final SeedColumnSampler sampler = new SeedColumnSampler(
          LodNoiseContext.create(randomState, settings), biomeSource, randomState.surfaceSystem());
      // Layers go to the terrain sampler only. The full-density sampler always searches a single
      // surface.
      sampler.terrainHeights.useLayers(layers);
      return sampler;
   }

   /**
    * Samples a square grid of columns around the origin and decides whether the
    * shape needs marching rather than column heights: it does when enough of the
    * columns holding terrain are layered, or stand where the end island field
    * reads void. Turns interpolation off.
    */
   public boolean probeEndNeedsMarching(final Consumer<String> report) {
      if (!this.context.hasTerrainDensity()) {
         return false;
      }

      // The flag and the context are changed together so that a later interpolateFor compares
      // against the real state.
      this.interpolating = false;
      this.context.setInterpolationEnabled(false);

      // Samples on the cell-height grid, so solid runs or gaps thinner than a cell can be missed
      // or merged.
      final int step = Math.max(1, cellHeight());
      final int floor = minY();
      // maxY is exclusive.
      final int ceiling = maxY() - 1;

      int withTerrain = 0;
      int missedByField = 0;
      int inLayers = 0;
      for (int ix = 0; ix < END_PROBE_GRID; ix++) {
         for (int iz = 0; iz < END_PROBE_GRID; iz++) {
            final int x = (ix - END_PROBE_GRID / 2) * END_PROBE_SPACING;
            final int z = (iz - END_PROBE_GRID / 2) * END_PROBE_SPACING;

            // A run is counted at each open-to-solid change going up. Because solid starts false,
            // a column solid from the floor still counts its first run.
            int runs = 0;
            boolean solid = false;
            for (int y = floor; y <= ceiling; y += step) {
               final boolean nowSolid = solidAt(x, y, z);
               if (nowSolid && !solid) {
                  runs++;
               }
               solid = nowSolid;
            }
            if (runs == 0) {
               continue;
            }

            withTerrain++;
            if (runs > 1) {
               inLayers++;
            }
            // At the island field's floor, give or take rounding.
            if (endIslandValue(x, z) <= -0.84365) {
               missedByField++;
            }
         }
      }

      // Example: if 300 of the 576 columns hold terrain, marching needs missedByField plus
      // inLayers to be at least 30. A column both missed and layered adds to both counts.
      final boolean marching = withTerrain > 0 && (missedByField + inLayers) >= withTerrain * END_MODEL_TOLERANCE;
      report.accept(withTerrain + " of " + (END_PROBE_GRID * END_PROBE_GRID) + " columns hold terrain, "
          + missedByField + " of them where vanilla's island field says void, " + inLayers + " in layers");
      return marching;
   }

   // The end probe samples a square grid of this many columns a side, this many
   // blocks apart.
   private static final int END_PROBE_GRID = 24;
   private static final int END_PROBE_SPACING = 384;

   /** Fraction of the probe columns holding terrain that must disagree with a single surface before we march. */
   private static final double END_MODEL_TOLERANCE = 0.10;

   /**
    * Probes the terrain layers with interpolation turned off. Null where the
    * context has no terrain density.
    */
   public TerrainLayers probeLayers() {
      if (!this.context.hasTerrainDensity()) {
         return null;
      }
      this.interpolating = false;
      this.context.setInterpolationEnabled(false);
      return TerrainLayers.probe(this.terrainHeights);
   }

   public boolean layered() {
      return this.terrainHeights.layered();
   }

   /**
    * Writes the solid runs of a column into {@code runs} as bottom and top pairs,
    * topmost first, and returns how many there are.
    */
   public int layeredColumn(final int blockX, final int blockZ, final int stride, final int[] runs) {
      this.interpolateFor(stride);
      return this.terrainHeights.layeredColumn(blockX, blockZ, this.layerStep(stride), runs);
   }

   /**
    * The vertical step a layered walk takes at this stride: half the stride's
    * highest power of two, in whole cells, and at least one cell.
    */
   private int layerStep(final int stride) {
      final int cell = this.terrainHeights.cellHeight();
      // Example with cell 8: stride 48 gives highestOneBit 32, half 16 and step 16. Stride 4 gives
      // half 2, which rounds down to 0 whole cells, so the step becomes 8.
      final int half = Integer.highestOneBit(Math.max(1, stride)) / 2;
      return Math.max(cell, half / cell * cell);
   }

   public int surfaceHeight(final int blockX, final int blockZ, final SampleQuality quality, final int stride) {
      this.interpolateFor(stride);

      final SeedHeightSampler sampler = (quality == SampleQuality.EXACT) ? this.fullHeights : this.terrainHeights;

      // A draft column reads the preliminary height field rather than searching
      // the density.
      if (quality == SampleQuality.DRAFT) {
         return sampler.preliminaryHeight(blockX, blockZ);
      }
      // Only the terrain sampler can be layered; for EXACT the check is always false.
      return sampler.layered()
          ? sampler.layeredSurface(blockX, blockZ, this.layerStep(stride))
          : sampler.surfaceHeight(blockX, blockZ);
   }

   /**
    * Interpolation is on only while the stride is finer than a cell, so that
    * neighbouring samples share cell corners.
    */
   private void interpolateFor(final int stride) {
      // A stride equal to the cell width turns interpolation off.
      final boolean sharesCorners = stride < this.cellWidth;
      if (sharesCorners != this.interpolating) {
         this.interpolating = sharesCorners;
         this.context.setInterpolationEnabled(sharesCorners);
      }
   }

   /**
    * The clay band at this point.
    */
   public BlockState clayBand(final int blockX, final int blockY, final int blockZ) {
      return this.materialSystem.getBand(blockX, blockY, blockZ);
   }

   public boolean hasTerrainDensity() {
      return this.context.hasTerrainDensity();
   }

   /**
    * The cell height of the preliminary height field.
    */
   public int preliminaryCellHeight() {
      return this.context.preliminaryCellHeight();
   }

   /**
    * Leaves interpolation as it was last set. STANDARD still walks the layers, at cell-height
    * step, when they are set.
    */
   public int surfaceHeight(final int blockX, final int blockZ, final SampleQuality quality) {
      return switch (quality) {
         case DRAFT -> this.terrainHeights.preliminaryHeight(blockX, blockZ);
         case STANDARD -> this.terrainHeights.surfaceHeight(blockX, blockZ);
         case EXACT -> this.fullHeights.surfaceHeight(blockX, blockZ);
      };
   }

   /**
    * The end island field's value at this column.
    */
   public double endIslandValue(final int blockX, final int blockZ) {
      return context.islandValueAt(blockX, blockZ);
   }

   /**
    * The topmost surface of the column in the full density, searched from the
    * top of the column.
    *
    * @see #floatingSurfaceHeight(int, int, int)
    */
   public int floatingSurfaceHeight(final int blockX, final int blockZ) {
      return this.fullHeights.surfaceHeightFull(blockX, blockZ);
   }

   /**
    * The highest surface at or below {@code ceilingY}.
    */
   public int floatingSurfaceHeight(final int blockX, final int blockZ, final int ceilingY) {
      return this.fullHeights.surfaceHeightBelow(blockX, blockZ, ceilingY);
   }

   /**
    * The bottom of the solid slab whose top is {@code topY}.
    *
    * @see #floatingSurfaceHeight(int, int)
    */
   public int slabBottom(final int blockX, final int blockZ, final int topY) {
      return this.fullHeights.slabBottom(blockX, blockZ, topY);
   }

   public double netherTemperature(final int blockX, final int blockZ) {
      return this.context.netherTemperature(blockX, blockZ);
   }

   public double netherHumidity(final int blockX, final int blockZ) {
      return this.context.netherHumidity(blockX, blockZ);
   }

   public boolean solidAt(final int blockX, final int blockY, final int blockZ) {
      return this.fullHeights.solidAt(blockX, blockY, blockZ);
   }

   public int cellHeight() {
      return this.fullHeights.cellHeight();
   }

   public int cellWidth() {
      return this.cellWidth;
   }

   public Holder<Biome> biome(final int blockX, final int blockY, final int blockZ) {
      // The arithmetic shift floors toward negative infinity, so block -1 falls in quart -1, not
      // 0.
      final int quartX = blockX >> 2;
      final int quartY = blockY >> 2;
      final int quartZ = blockZ >> 2;

      if (this.lastBiome != null && quartX == this.lastQuartX && quartY == this.lastQuartY && quartZ == this.lastQuartZ) {
         return this.lastBiome;
      }

      this.lastQuartX = quartX;
      this.lastQuartY = quartY;
      this.lastQuartZ = quartZ;
      this.lastBiome = this.biomes.getNoiseBiome(quartX, quartY, quartZ);
      return this.lastBiome;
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
}
