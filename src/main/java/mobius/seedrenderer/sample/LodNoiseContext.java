package mobius.seedrenderer.sample;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.CacheFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.FindTopSurfaceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;

/**
 * The per-seed noise state built from a {@code RandomState} and the noise settings: the {@link SamplerContext}, the density probes and the
 * climate sampler.
 */
public final class LodNoiseContext {

    private final NoiseRouter router;
    /**
     * The terrain part of the density, or null when the router has none that can be found.
     */

    private final DensityFunction terrainDensity;

    private final RandomState randomState;
    private final SamplerContext samplerContext;
    /**
     * Every probe, so interpolation can be toggled on all of them.
     */

    private final List<Probe> probes = new ArrayList<>();
    private boolean interpolating = true;
    private final Probe terrain;
    private final Probe full;
    private final Probe preliminary;
    private final Probe islands;
    private final Probe temperature;
    private final Probe humidity;

    private final Climate.Sampler climateSampler;
    private final NoiseSettings noiseSettings;
    private final int seaLevel;

    private final int cellWidth;
    private final int cellHeight;
    private final int preliminaryCellHeight;

    // — Shared island field caches —————————————————————————————————————————————————————————

    private static final int CELL = 8;

    private final int[] islandCellX = new int[CELL * CELL];
    private final int[] islandCellZ = new int[CELL * CELL];
    private final double[] islandCellValue = new double[CELL * CELL];
    private final boolean[] islandCellValid = new boolean[CELL * CELL];

    /**
     * Climate values cached per 4×4 block cell, in 64 slots like the island field cache.
     */
    private final int[] climateCellX = new int[64];
    private final int[] climateCellZ = new int[64];
    private final double[] climateTemperature = new double[64];
    private final double[] climateHumidity = new double[64];
    private final boolean[] climateValid = new boolean[64];

    private static final AtomicLong ISLAND_HITS = new AtomicLong();
    private static final AtomicLong ISLAND_MISSES = new AtomicLong();

    // — Construction ———————————————————————————————————————————————————————————————————

    private static final int BUFFER_MAX_AGE = 20;
    private static final int DEFAULT_PRELIMINARY_CELL_HEIGHT = 8;
    private static final int DEFAULT_CELL_WIDTH = 4;
    private static final int DEFAULT_CELL_HEIGHT = 8;
    private static final int MAX_SPLIT_DEPTH = 4;

    /**
     * Internal constructor — use {@link #create(RandomState, net.minecraft.world.level.levelgen.NoiseGeneratorSettings)}.
     */
    private LodNoiseContext(final RandomState randomState, final NoiseGeneratorSettings settings) {
        this.randomState = randomState;
        this.router = settings.noiseRouter();
        this.noiseSettings = settings.noiseSettings();
        this.seaLevel = settings.seaLevel();

        // Every probe compiled against this context shares one CornerCaches through CORNERS; the
        // samplers' ids keep their cells apart.
        this.samplerContext = SamplerContext.builder()
                .setUserFields(ContextMap.builder().set(LodCaches.CORNERS, new LodCaches.CornerCaches()).build())
                .useBufferArena(new DensityBufferPool(BUFFER_MAX_AGE))
                .enableCaches()
                .build();
        // Computed before the cell size, because the cell comes from the terrain tree when there
        // is one and from the final density otherwise.
        this.terrainDensity = terrainOf(this.router);
        final FindTopSurfaceFunction findTopSurface = findTopSurface(this.router.chunkSurfaceLevel());
        this.preliminaryCellHeight = findTopSurface == null ? DEFAULT_PRELIMINARY_CELL_HEIGHT : findTopSurface.cellHeight();
        final int[] cell = interpolationCell(this.terrainDensity != null ? this.terrainDensity : this.router.finalDensity());
        this.cellWidth = cell[0];
        this.cellHeight = cell[1];
        // Null when no terrain density is found; densityFor then answers with the full probe.
        this.terrain = this.terrainDensity == null ? null : probe(this.terrainDensity);
        this.full = probe(this.router.finalDensity());
        this.preliminary = probe(findTopSurface == null ? this.router.chunkSurfaceLevel() : findTopSurface);
        this.islands = probe(this.router.erosion());
        this.temperature = probe(this.router.temperature());
        this.humidity = probe(this.router.vegetation());
        // Bound to the same sampler context as the probes, so climate sampling shares its caches
        // and buffer pool.
        this.climateSampler = this.router.createClimateSampler(randomState.samplersWithContext(this.samplerContext));
    }

    public static LodNoiseContext create(final RandomState randomState, final NoiseGeneratorSettings settings) {
        return new LodNoiseContext(randomState, settings);
    }

    // — Accessors ———————————————————————————————————————————————————————————————————————

    public NoiseRouter router() {
        return this.router;
    }

    public Climate.Sampler climateSampler() {
        return this.climateSampler;
    }

    public NoiseSettings noiseSettings() {
        return this.noiseSettings;
    }

    public int seaLevel() {
        return this.seaLevel;
    }

    // — Decorated sampling ———————————————————————————————————————————————————————————————

    /**
     * One density function, bound twice.
     *
     * <p>Each probe has two bound functions: one interpolated from cached cell corners and the raw one underneath it.
     * Toggles switch between them; switching recompiles nothing.
     */
    public static final class Probe {
        /**
         * Interpolated from cached cell corners.
         */
        private final DensitySampler.Bound interpolated;
        /**
         * Without interpolation.
         */
        private final DensitySampler.Bound raw;
        private DensitySampler.Bound current;

        private Probe(final DensitySampler.Bound interpolated, final DensitySampler.Bound raw) {
            this.interpolated = interpolated;
            this.raw = raw;
            // Starts interpolated; probe() then applies the context's current setting.
            this.current = interpolated;
        }

        /**
         * @return This probe's current density at the given block position
         */
        public float sample(final int blockX, final int blockY, final int blockZ) {
            return this.current.sampleValue(blockX, blockY, blockZ);
        }

        private void setInterpolationEnabled(final boolean enabled) {
            this.current = enabled ? this.interpolated : this.raw;
        }
    }

    private Probe probe(final DensityFunction function) {
        // Both samplers compile the same function: one with corner-keeping interpolation, the
        // other with interpolation stripped.
        final Probe probe = new Probe(this.randomState.getSampler(LodCaches.keepingCorners(function)).bind(this.samplerContext),
                this.randomState.getSampler(LodCaches.withoutInterpolation(function)).bind(this.samplerContext));

        // A probe created after a toggle still follows it.
        probe.setInterpolationEnabled(this.interpolating);
        this.probes.add(probe);

        return probe;
    }

    public void setInterpolationEnabled(final boolean enabled) {
        if (this.interpolating == enabled) {
            return;
        }

        this.interpolating = enabled;
        for (final Probe probe : this.probes) {
            probe.setInterpolationEnabled(enabled);
        }
    }

    /**
     * @return the probe for a density choice
     */
    public Probe densityFor(final SurfaceDensity choice) {
        // TERRAIN falls back to the full density when no terrain split was found; every other
        // choice gets the full density.
        if (choice == SurfaceDensity.TERRAIN && this.terrain != null) {
            return this.terrain;
        }
        return this.full;
    }

    /**
     * @return whether the terrain density is split out for this settings instance
     */
    public boolean hasTerrainDensity() {
        return this.terrainDensity != null;
    }

    public Probe preliminary() {
        return this.preliminary;
    }

    /**
     * @return the cell height of the top-surface finder, or the default when there is none
     */
    public int preliminaryCellHeight() {
        return this.preliminaryCellHeight;
    }

    /**
     * The horizontal interpolation cell size, taken from the router.
     *
     * @return the cell width in blocks
     */
    public int cellWidth() {
        return this.cellWidth;
    }

    /**
     * The vertical interpolation cell size.
     *
     * @return the cell height in blocks
     */
    public int cellHeight() {
        return this.cellHeight;
    }

    /**
     * The cell size of the first interpolation in a tree.
     *
     * @param function the raw function
     *
     * @return the cell width and height, or the defaults when nothing is interpolated
     */
    private static int[] interpolationCell(final DensityFunction function) {
        final InterpolatedFunction interpolation = LodCaches.firstInterpolation(function);
        return interpolation == null ? new int[]{DEFAULT_CELL_WIDTH, DEFAULT_CELL_HEIGHT} : new int[]{interpolation.cellSizeXz(), interpolation.cellSizeY()};
    }

    /**
     * The cell size for a preset.
     *
     * @param settings the noise settings
     *
     * @return the interpolation cell: {@code widthxheight}
     */
    public static String describeCell(final NoiseGeneratorSettings settings) {
        final NoiseRouter router = settings.noiseRouter();
        final DensityFunction terrain = terrainOf(router);
        final int[] cell = interpolationCell(terrain != null ? terrain : router.finalDensity());
        return cell[0] + "x" + cell[1];
    }

    /**
     * The terrain half of the final density, else the top-surface finder's density without constant bias, else null.
     */
    private static DensityFunction terrainOf(final NoiseRouter router) {
        // Only the left side of an ADD is followed, and the left side of the first MIN is taken.
        final DensityFunction terrainHalf = terrainHalfOf(unwrap(router.finalDensity()), 0);
        if (terrainHalf != null) {
            return terrainHalf;
        }
        // Fall back to the density the top-surface finder scans
        final FindTopSurfaceFunction findTopSurface = findTopSurface(router.chunkSurfaceLevel());

        // Fallback: the density the top-surface finder scans, with its constant offsets removed.
        return findTopSurface == null ? null : withoutBias(unwrap(findTopSurface.density()));
    }

    /**
     * Find the {@link FindTopSurfaceFunction} behind a surface estimate, looking through interpolation, holders and caches.
     */
    private static FindTopSurfaceFunction findTopSurface(DensityFunction estimate) {
        // Looks through any number of stacked interpolations, unwrapping holders and caches at
        // each level.
        while (unwrap(estimate) instanceof final InterpolatedFunction interpolated) {
            estimate = interpolated.input();
        }
        return unwrap(estimate) instanceof final FindTopSurfaceFunction found ? found : null;
    }

    /**
     * Strips constants added to or subtracted from a density.
     */
    private static DensityFunction withoutBias(DensityFunction density) {
        // The first pass tests density as given; later passes unwrap first. A constant on the left
        // of SUB is kept, because c - x flips the sign. For example, 0.1 + (d - 0.5) reduces to d.
        for (DensityFunction current = density; ; current = unwrap(current)) {
            if (!(current instanceof final BinaryFunction combined)) {
                return current;
            }
            if (combined.type() == BinaryFunction.Type.ADD && isConstant(combined.left())) {
                current = combined.right();
            } else if ((combined.type() == BinaryFunction.Type.ADD || combined.type() == BinaryFunction.Type.SUB) && isConstant(combined.right())) {
                current = combined.left();
            } else {
                return current;
            }
        }
    }

    private static boolean isConstant(final DensityFunction function) {
        // A function counts as constant when its range collapses to one value.
        return function.range().min() == function.range().max();
    }

    private static DensityFunction terrainHalfOf(final DensityFunction node, final int depth) {
        // Depths 0 to 4 are inspected, so the MIN must lie within five nested ADDs.
        if (depth > MAX_SPLIT_DEPTH || !(node instanceof final BinaryFunction combined)) {
            return null;
        }
        return switch (combined.type()) {
            case MIN -> combined.left();
            case ADD -> terrainHalfOf(unwrap(combined.left()), depth + 1);
            default -> null;
        };
    }

    /**
     * Holders and caches are transparent; anything else is an actual layer.
     */
    private static DensityFunction unwrap(DensityFunction function) {
        while (true) {
            // Only holders and caches are stripped; interpolation and every other layer are
            // returned as they are.
            if (function instanceof final DensityFunctions.HolderHolder holder) {
                function = holder.function().value();
                continue;
            }
            if (function instanceof final CacheFunction cache) {
                function = cache.input();
                continue;
            }
            return function;
        }
    }

    /**
     * The island field at a block, cached per 8-block cell.
     *
     * @param blockX position on the x axis
     * @param blockZ position on the z axis
     *
     * @return the island field value
     */
    public double islandValueAt(final int blockX, final int blockZ) {
        // One cached value per 8-block cell
        final int cellX = blockX / 8;
        final int cellZ = blockZ / 8;
        // Direct-mapped on the low three bits of each cell coordinate, e.g. cell (9, 2) uses slot
        // 1 << 3 | 2 = 10. A colliding cell overwrites the slot.
        final int slot = ((cellX & 7) << 3) | (cellZ & 7);
        // The valid flag stops zeroed arrays from matching cell (0, 0) before anything is stored.
        if (this.islandCellX[slot] == cellX && this.islandCellZ[slot] == cellZ && this.islandCellValid[slot]) {
            // The counters are static, so they add up over every context and thread.
            ISLAND_HITS.incrementAndGet();
            return this.islandCellValue[slot];
        }
        // Sampled at the requesting block at y 0, so the cached value belongs to the first block
        // asked for in that cell.
        final double value = this.islands.sample(blockX, 0, blockZ);
        this.islandCellX[slot] = cellX;
        this.islandCellZ[slot] = cellZ;
        this.islandCellValue[slot] = value;
        this.islandCellValid[slot] = true;
        ISLAND_MISSES.incrementAndGet();
        return value;
    }

    /**
     * Nether temperature, sampled at the corner of the 4×4 block cell and cached.
     */
    public double netherTemperature(final int blockX, final int blockZ) {
        // The slot is read right after climateSlot fills it, before another cell can take it over.
        return this.climateTemperature[climateSlot(blockX, blockZ)];
    }

    public double netherHumidity(final int blockX, final int blockZ) {
        return this.climateHumidity[climateSlot(blockX, blockZ)];
    }

    private int climateSlot(final int blockX, final int blockZ) {
        // An arithmetic shift floors, so block -1 falls in cell -1. Sampling happens at the cell's
        // corner, e.g. block 6 samples block 4.
        final int cellX = blockX >> 2;
        final int cellZ = blockZ >> 2;
        final int slot = ((cellX & 7) << 3) | (cellZ & 7);
        // A miss fills temperature and humidity together, so one check serves both.
        if (this.climateValid[slot] && this.climateCellX[slot] == cellX && this.climateCellZ[slot] == cellZ) {
            return slot;
        }
        this.climateTemperature[slot] = this.temperature.sample(cellX << 2, 0, cellZ << 2);
        this.climateHumidity[slot] = this.humidity.sample(cellX << 2, 0, cellZ << 2);
        this.climateCellX[slot] = cellX;
        this.climateCellZ[slot] = cellZ;
        this.climateValid[slot] = true;

        return slot;
    }

    /**
     * For the log: the share of island field lookups answered from the cache.
     */
    public static String islandCacheSummary() {
        final long hits = ISLAND_HITS.get();
        final long total = hits + ISLAND_MISSES.get();

        // Math.max keeps the division defined before any lookup; with no lookups this prints 0.0%
        // of 0.
        return String.format("island field: %.1f%% of %d cached", 100.0 * hits / Math.max(1, total), total);
    }
}
