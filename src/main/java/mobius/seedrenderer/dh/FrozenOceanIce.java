package mobius.seedrenderer.dh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.Noise;

/**
 * Reproduces the frozen-ocean iceberg surface rule per column, as runs of packed ice topped with snow.
 */
public final class FrozenOceanIce {
    /**
     * Disabled with {@code -Dseedrenderer.frozenOceanIce=false}.
     */
    public static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("seedrenderer.frozenOceanIce", "true"));

    /**
     * The horizontal scale the pillar noise is read at.
     */
    private static final double PILLAR_SCALE = 1.28;
    /**
     * The horizontal scale the pillar roof noise is read at.
     */
    private static final double ROOF_SCALE = 1.17;
    /**
     * Multiplier on the pillar roof noise.
     */
    private static final double ROOF_HEIGHT = 1.5;
    /**
     * Multiplier on the surface noise.
     */
    private static final double SURFACE_SCALE = 8.25;
    /**
     * A column whose reach is at or below this gets no iceberg.
     */
    private static final double NOTHING_BELOW = 1.8;

    /**
     * Multiplier on the pillar noise.
     */
    private static final double PILLAR_HEIGHT = 15.0;

    private static final BlockState PACKED_ICE = Blocks.PACKED_ICE.defaultBlockState();
    private static final BlockState SNOW_BLOCK = Blocks.SNOW_BLOCK.defaultBlockState();

    /**
     * The three iceberg noises, read off the {@link RandomState}.
     */
    private final Noise surfaceNoise;
    private final Noise pillarNoise;
    private final Noise pillarRoofNoise;

    /**
     * Positional random factory forked from the settings' random source for the seed; one source per column.
     */
    private final PositionalRandomFactory columnRandom;

    private final int seaLevel;

    private FrozenOceanIce(Noise surfaceNoise, Noise pillarNoise, Noise pillarRoofNoise,
        PositionalRandomFactory columnRandom, int seaLevel) {
        this.surfaceNoise = surfaceNoise;
        this.pillarNoise = pillarNoise;
        this.pillarRoofNoise = pillarRoofNoise;
        this.columnRandom = columnRandom;
        this.seaLevel = seaLevel;
    }

    /**
     * Pulls the three noises and the column random, or returns {@code null} where they cannot be read.
     */
    public static FrozenOceanIce read(RandomState randomState, NoiseGeneratorSettings settings, long seed) {
        // Any runtime failure, or a missing class or method, while reading yields null, so callers
        // must treat null as the feature being off.
        try {
            return new FrozenOceanIce(
                randomState.getOrCreateNoise(Noises.ICEBERG_SURFACE),
                randomState.getOrCreateNoise(Noises.ICEBERG_PILLAR),
                randomState.getOrCreateNoise(Noises.ICEBERG_PILLAR_ROOF),
                settings.getRandomSource().newInstance(seed).forkPositional(),
                settings.seaLevel());
        } catch (RuntimeException | LinkageError unreadable) {
            return null;
        }
    }

    /**
     * True for frozen ocean and deep frozen ocean.
     */
    public static boolean carriesIce(Holder<Biome> biome) {
        return biome.is(Biomes.FROZEN_OCEAN) || biome.is(Biomes.DEEP_FROZEN_OCEAN);
    }

    /**
     * A column's ice runs, bottom-up: {@code runs[pair*2]} is the bottom (inclusive) and {@code +1} the top
     * (exclusive) of a contiguous run.
     */
    public static final class Column {
        /** Ice runs as {@code [bottom, top)} pairs, bottom-up. */
        public final int[] runs = new int[32];
        /**
         * Counts ints, not runs: two per run, so at most 16 runs fit.
         */
        public int runCount;
        /** The lowest y dusted with snow; {@code Integer.MAX_VALUE} when none is. */
        public int snowFrom = Integer.MAX_VALUE;
        /** The highest y that received ice. */
        public int top = Integer.MIN_VALUE;

        /**
         * Leaves the runs array as it is; entries at or past runCount are stale.
         */
        void clear() {
            runCount = 0;
            snowFrom = Integer.MAX_VALUE;
            top = Integer.MIN_VALUE;
        }

        /** Whether the column produced no ice at all. */
        public boolean isEmpty() {
            return runCount == 0;
        }
    }

    /**
     * Writes the column at ({@code x}, {@code z}) into {@code out}, scanning from above the iceberg's crown down
     * to {@code floorY}. {@code seabedY} bounds the underwater part from below.
     */
    public void at(int x, int z, int seabedY, int floorY, Holder<Biome> biome, BlockPos.MutableBlockPos pos, Column out) {
        // Cleared first so that the early return leaves an empty column.
        out.clear();
        // Example: surface 0.4 gives 3.3 and pillar 0.3 gives 4.5, so reach is 3.3. A negative
        // pillar value makes reach negative, and the column gets no ice.
        double reach = Math.min(
            Math.abs(this.surfaceNoise.get(x, 0.0, z) * SURFACE_SCALE),
            this.pillarNoise.get(x * PILLAR_SCALE, 0.0, z * PILLAR_SCALE) * PILLAR_HEIGHT);
        if (reach <= NOTHING_BELOW) {
            return;
        }
        double roof = Math.abs(this.pillarRoofNoise.get(x * ROOF_SCALE, 0.0, z * ROOF_SCALE) * ROOF_HEIGHT);
        // With reach 3.3, 3.3²·1.2 ≈ 13.07. Roof 0.5 caps at ceil(20)+14 = 34, so height is 13.07.
        double height = Math.min(reach * reach * 1.2,
            Math.ceil(roof * 40.0) + 14.0);
        if (biome.value().shouldMeltFrozenOceanIcebergSlightly(pos.set(x, this.seaLevel, z), this.seaLevel)) {
            height -= 2.0;
        }

        double keelBottom;
        // Height becomes the absolute crown y, and the keel sits height+7 below sea level. Sea
        // level 63 and height 13.07 give crown 76.07 and keel 42.93. A keelBottom of 0.0 marks no
        // iceberg and turns off the underwater part.
        if (height > 2.0) {
            keelBottom = this.seaLevel - height - 7.0;
            height += this.seaLevel;
        } else {
            height = 0.0;
            keelBottom = 0.0;
        }
        double crown = height;

        // Seeded by the column alone, so call order does not matter. The draws must stay in this
        // order: two ints, then one double per candidate block top-down.
        RandomSource random = this.columnRandom.at(x, 0, z);
        // snowDepth is 2 to 5; snowAbove is seaLevel+18 to seaLevel+27.
        int snowDepth = 2 + random.nextInt(4);
        int snowAbove = this.seaLevel + 18 + random.nextInt(10);
        int snowPlaced = 0;
        // One pass per block, top down.
        int from = Math.max(seabedY, (int) crown + 1);
        int runBottom = Integer.MIN_VALUE;
        int runTop = Integer.MIN_VALUE;
        for (int y = from; y >= floorY; y--) {
            boolean air = y >= this.seaLevel;
            boolean water = y < this.seaLevel && y > seabedY;
            // Short-circuiting draws a double only for candidate blocks. About 1% are skipped
            // above water and 15% below.
            boolean place = (air && y < (int) crown && random.nextDouble() > 0.01)
                || (water && y > (int) keelBottom && y < this.seaLevel && keelBottom != 0.0 && random.nextDouble() > 0.15);
            if (!place) {
                continue;
            }
            // Only the lowest snowed y is kept; columnAt treats everything from it up as snow.
            if (snowPlaced <= snowDepth && y > snowAbove) {
                snowPlaced++;
                out.snowFrom = Math.min(out.snowFrom, y);
            }
            out.top = Math.max(out.top, y);
            // Scanning down, a run grows while y touches its bottom. A gap closes the run and
            // starts a new one at y.
            if (runBottom == Integer.MIN_VALUE) {
                runTop = y + 1;
                runBottom = y;
            } else if (y == runBottom - 1) {
                runBottom = y;
            } else {
                runBottom = addRun(out, runBottom, runTop, y);
                runTop = y + 1;
            }
        }
        if (runBottom != Integer.MIN_VALUE) {
            addRun(out, runBottom, runTop, Integer.MIN_VALUE);
        }
        // Runs were collected top-down; this makes them bottom-up as Column documents.
        reverse(out);
    }

    /**
     * The column as {@link TreeTemplate} spans relative to {@code minY}, or {@code null} where no ice is placed.
     */
    public TreeTemplate.Column columnAt(int x, int z, int seabedY, int minY, Holder<Biome> biome,
        BlockPos.MutableBlockPos pos, Column scratch) {
        at(x, z, seabedY, seabedY, biome, pos, scratch);
        if (scratch.isEmpty()) {
            return null;
        }
        // Each run yields at most two spans and runCount holds two ints per run, so this capacity
        // always suffices.
        List<TreeTemplate.Span> spans = new ArrayList<>(scratch.runCount);
        for (int i = 0; i + 1 < scratch.runCount; i += 2) {
            int bottom = scratch.runs[i];
            int top = scratch.runs[i + 1];
            // Split each run at snowFrom: packed ice below, snow from there up.
            int snowFrom = Math.max(bottom, Math.min(top, scratch.snowFrom));
            if (snowFrom > bottom) {
                spans.add(new TreeTemplate.Span(bottom - minY, snowFrom - minY, PACKED_ICE));
            }
            if (top > snowFrom) {
                spans.add(new TreeTemplate.Span(snowFrom - minY, top - minY, SNOW_BLOCK));
            }
        }
        if (spans.isEmpty()) {
            return null;
        }
        // The height is one above the highest ice block, relative to minY.
        return new TreeTemplate.Column(spans.toArray(new TreeTemplate.Span[0]), scratch.top + 1 - minY);
    }

    private static int addRun(Column out, int bottom, int top, int nextBottom) {
        // Runs arrive top-down, so once 16 are stored the lower ones are lost.
        if (out.runCount + 2 <= out.runs.length) {
            out.runs[out.runCount++] = bottom;
            out.runs[out.runCount++] = top;
        }
        // runs beyond the array's capacity are dropped
        return nextBottom;
    }

    private static void reverse(Column out) {
        // Swaps whole pairs so each keeps its bottom-then-top order.
        for (int i = 0, j = out.runCount - 2; i < j; i += 2, j -= 2) {
            int bottom = out.runs[i];
            int top = out.runs[i + 1];
            out.runs[i] = out.runs[j];
            out.runs[i + 1] = out.runs[j + 1];
            out.runs[j] = bottom;
            out.runs[j + 1] = top;
        }
    }
}
