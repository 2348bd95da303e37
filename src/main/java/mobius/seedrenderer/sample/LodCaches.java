package mobius.seedrenderer.sample;

import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;

/**
 * Density-function rewrites that let LOD sampling reuse interpolation cell corners instead of recomputing them for every sample.
 */
public final class LodCaches {

    private LodCaches() {
    }


// ──────────────────────────────────────────────────────────── Per-sampler corner cache

    /**
     * Per-{@link SamplerContext}: one {@link CornerCaches} serves every interpolated sampler in the provider, so cells are keyed by which sampler asked.
     */
    public static final ContextKey<CornerCaches> CORNERS = new ContextKey<>(Identifier.fromNamespaceAndPath("seedrenderer", "interpolation_corners"));

    // ──────────────────────────────────────────────────────── Cache markers

    /**
     * Wrap a density tree so its interpolation keeps the eight cell-corner values.
     *
     * @param function the root function to wrap
     *
     * @return the wrapped root
     */
    public static DensityFunction keepingCorners(final DensityFunction function) {
        return KEEP_CORNERS.rewrite(function);
    }

    /**
     * Remove interpolation from a density tree, keeping each interpolation's input in its place.
     *
     * @param function the root function to unwrap
     *
     * @return the unwrapped root
     */
    public static DensityFunction withoutInterpolation(final DensityFunction function) {
        return SKIP_INTERPOLATION.rewrite(function);
    }

    /**
     * Find the first interpolated function in the tree.
     *
     * @param function the function to inspect
     *
     * @return the first interpolated function, or null
     */
    public static InterpolatedFunction firstInterpolation(final DensityFunction function) {
        final InterpolationFinder finder = new InterpolationFinder();
        finder.rewrite(function);

        return finder.found;
    }

    /**
     * Swap every {@link InterpolatedFunction} for a corner-holding equivalent.
     */
    private static final DfRewriteRule KEEP_CORNERS = new DfRewriteRule() {
        @Override
        public DensityFunction rewrite(DensityFunction function) {
            final DensityFunction rewritten = function.rewriteChildren(this);

            // Children are rewritten first, so nested interpolations are swapped too. The
            // replacement keeps the input and both cell sizes.
            return rewritten instanceof final InterpolatedFunction interpolated ? new CornerKeepingInterpolation(interpolated.input(),
                                                                                                                 interpolated.cellSizeXz(), interpolated
                                                                                                                         .cellSizeY()) : rewritten;
        }
    };

    /**
     * Replace interpolated functions in the tree by their inputs.
     */
    private static final DfRewriteRule SKIP_INTERPOLATION = new DfRewriteRule() {
        @Override
        public DensityFunction rewrite(final DensityFunction function) {
            final DensityFunction rewritten = function.rewriteChildren(this);

            // Children are already rewritten here, so the returned input carries no interpolation
            // of its own.
            return rewritten instanceof InterpolatedFunction interpolated ? interpolated.input() : rewritten;
        }
    };

    /**
     * Walks the tree and records the first {@link InterpolatedFunction} it reaches; it stops descending once one is found.
     */
    private static final class InterpolationFinder implements DfRewriteRule {
        private InterpolatedFunction found;

        @Override
        public DensityFunction rewrite(final DensityFunction function) {
            // Once a match is recorded, every later call returns at once. The rewrite is used only
            // as a depth-first walk, and each function is returned unchanged.
            if (this.found == null) {
                if (function instanceof InterpolatedFunction interpolated) {
                    this.found = interpolated;
                } else {
                    function.rewriteChildren(this);
                }
            }

            return function;
        }
    }

    /**
     * A 3D linear interpolation of eight density corners.
     *
     * @param input      the input
     * @param cellSizeXz the horizontal cell size
     * @param cellSizeY  the vertical cell size
     */
    public record CornerKeepingInterpolation(DensityFunction input, int cellSizeXz, int cellSizeY) implements DensityFunction {
        @Override
        public DensitySampler compileSampler(final CompileContext context) {
            // Each compile takes a new process-wide id that is never reused. Two compiled samplers
            // therefore never share corner values in a CornerCaches.
            return new Sampler(input.compileSampler(context), cellSizeXz, cellSizeY, NEXT_SAMPLER_ID.getAndIncrement());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DensityFunction rewriteChildren(final DfRewriteRule rule) {
            final DensityFunction rewritten = rule.rewrite(input);

            // Returning this when the input is unchanged keeps identity for rules that compare
            // results with ==.
            return rewritten == input ? this : new CornerKeepingInterpolation(rewritten, cellSizeXz, cellSizeY);
        }

        /**
         * Not serialisable.
         */
        public MapCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException("SeedGen density wrappers are not serialisable");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Interval range() {
            return input.range();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int domainAxes() {
            return input.domainAxes();
        }
    }

    /**
     * Shared by every CornerKeepingInterpolation; the ids also index CornerCaches.bySampler.
     */
    private static final AtomicInteger NEXT_SAMPLER_ID = new AtomicInteger();

    /**
     * Corner values kept per sampler before its cache is cleared.
     */
    private static final int MAX_CACHED_CORNERS = 128 * 1024;

    /**
     * A {@link DensitySampler} which only calculates the corners of the grid, and caches them.
     *
     * @param input      the input
     * @param cellSizeXz the horizontal cell size
     * @param cellSizeY  the vertical cell size
     * @param id         the sampler's id
     */
    private record Sampler(DensitySampler input, int cellSizeXz, int cellSizeY, int id) implements DensitySampler {

        /**
         * {@inheritDoc}
         */
        @Override
        public float sampleValue(final SamplerContext context, final int blockX, final int blockY, final int blockZ) {
            // floorDiv puts negative blocks in the cell below, e.g. block -1 with cell size 4
            // gives cell -1 and offset 3, so offsets stay in [0, cellSize).
            final int cellX = Math.floorDiv(blockX, cellSizeXz);
            final int cellY = Math.floorDiv(blockY, cellSizeY);
            final int cellZ = Math.floorDiv(blockZ, cellSizeXz);

            final int xInCell = blockX - cellX * cellSizeXz;
            final int yInCell = blockY - cellY * cellSizeY;
            final int zInCell = blockZ - cellZ * cellSizeXz;

            final CornerCaches caches = context.getField(CORNERS);
            // Without installed caches, fall back to a throwaway cache
            final Corners corners = caches == null ? new Corners() : caches.forSampler(id);
            final long cell = key(cellX, cellY, cellZ);
            // Consecutive samples in one cell reuse the eight loaded values; only a change of cell
            // calls fetch.
            if (corners.cell != cell) {
                corners.fetch(this, context, cell, cellX, cellY, cellZ);
            }

            return interpolate(corners, xInCell, yInCell, zInCell);
        }

        /**
         * {@inheritDoc}
         */
        public void sampleVolume(final SamplerContext context, final DensityBuffer outputBuffer, final DensityVolume volume) {
            DensitySampler.sampleVolumeNaive(context, outputBuffer, volume, this);
        }

        /**
         * @return the density at one corner of the given cell
         */
        float corner(final Corners corners, final SamplerContext context, final int cellX, final int cellY, final int cellZ) {
            final long key = key(cellX, cellY, cellZ);

            // A missing key reads as NaN, the map's default. A stored NaN would also read as
            // missing and be sampled again.
            final float cached = corners.values.get(key);
            if (!Float.isNaN(cached)) {
                return cached;
            }

            // Clearing the whole map bounds memory. The cell being fetched still gets all eight
            // values, because they are kept in fields and not in the map.
            if (corners.values.size() >= MAX_CACHED_CORNERS) {
                corners.values.clear();
            }
            // A corner is the input sampled at the lowest block of that cell, e.g. cell 2 with
            // width 4 samples block 8.
            final float value = input.sampleValue(context, cellX * cellSizeXz, cellY * cellSizeY, cellZ * cellSizeXz);

            corners.values.put(key, value);
            return value;
        }

        /**
         * Trilinear interpolation, z then x then y; y is stepped by repeated addition.
         */
        private float interpolate(final Corners corners, final int xInCell, final int yInCell, final int zInCell) {
            // Offsets are below the cell size, so the alphas stay in [0, 1), e.g. cell width 4 and
            // zInCell 3 give 0.75.
            final float inverseXz = 1.0F / cellSizeXz;
            final float alphaZ = zInCell * inverseXz;
            // Z axis
            final float x0y0 = Mth.lerp(alphaZ, corners.v000, corners.v001);
            final float x0y1 = Mth.lerp(alphaZ, corners.v010, corners.v011);
            final float x1y0 = Mth.lerp(alphaZ, corners.v100, corners.v101);
            final float x1y1 = Mth.lerp(alphaZ, corners.v110, corners.v111);
            // X axis

            final float alphaX = xInCell * inverseXz;
            final float y0 = Mth.lerp(alphaX, x0y0, x1y0);
            final float y1 = Mth.lerp(alphaX, x0y1, x1y1);
            // Y axis
            final float step = (y1 - y0) * (1.0F / cellSizeY);
            float value = y0;
            for (int i = 0; i < yInCell; i++) {
                value += step;
            }

            return value;
        }
    }

    /**
     * X takes bits 38 to 63, Z bits 12 to 37 and Y bits 0 to 11, e.g. cell (1, 2, 3) gives 1 << 38
     * | 3 << 12 | 2. Cells 2^26 apart in X or Z, or 2^12 apart in Y, get the same key.
     */
    private static long key(final int cellX, final int cellY, final int cellZ) {
        // 26 bits each for X and Z, 12 bits for Y
        return (long) (cellX & 0x3FFFFFF) << 38 | (long) (cellZ & 0x3FFFFFF) << 12 | (cellY & 0xFFF);
    }

    /**
     * Corner caches per sampler, indexed by sampler id.
     */
    public static final class CornerCaches {
        /**
         * Created per SamplerContext and not synchronised, so a context must be sampled from one
         * thread at a time.
         */
        private Corners[] bySampler = new Corners[4];

        /**
         * @return the {@link Corners} for {@code id}
         */
        Corners forSampler(final int id) {
            if (id >= this.bySampler.length) {
                // Grows to at least id + 1, doubling when that is smaller, e.g. length 4 and id 9
                // grow to 10.
                this.bySampler = Arrays.copyOf(this.bySampler, Math.max(id + 1, this.bySampler.length * 2));
            }
            Corners corners = this.bySampler[id];
            if (corners == null) {
                corners = new Corners();
                this.bySampler[id] = corners;
            }

            return corners;
        }
    }

    static final class Corners {
        final Long2FloatOpenHashMap values = new Long2FloatOpenHashMap();
        /**
         * Sentinel for no cell loaded yet, so the first sample normally fetches.
         */
        long cell = Long.MIN_VALUE;

        float v000;
        float v001;
        float v010;
        float v011;
        float v100;
        float v101;
        float v110;
        float v111;

        Corners() {
            // NaN marks a miss in corner().
            this.values.defaultReturnValue(Float.NaN);
        }

        /**
         * Load all 8 corners of the given cell.
         *
         * @param sampler the sampler doing this
         * @param context the context when the sample is being done
         * @param cell    the cell's key
         * @param cellX   the cell's x coord
         * @param cellY   the cell's y coord
         * @param cellZ   the cell's z coord
         */
        void fetch(final Sampler sampler, final SamplerContext context, final long cell, final int cellX, final int cellY, final int cellZ) {
            this.v000 = sampler.corner(this, context, cellX, cellY, cellZ);
            this.v001 = sampler.corner(this, context, cellX, cellY, cellZ + 1);
            this.v010 = sampler.corner(this, context, cellX, cellY + 1, cellZ);
            this.v011 = sampler.corner(this, context, cellX, cellY + 1, cellZ + 1);

            this.v100 = sampler.corner(this, context, cellX + 1, cellY, cellZ);
            this.v101 = sampler.corner(this, context, cellX + 1, cellY, cellZ + 1);
            this.v110 = sampler.corner(this, context, cellX + 1, cellY + 1, cellZ);
            this.v111 = sampler.corner(this, context, cellX + 1, cellY + 1, cellZ + 1);

            // The key is stored only after all eight values are written.
            this.cell = cell;
        }
    }
}
