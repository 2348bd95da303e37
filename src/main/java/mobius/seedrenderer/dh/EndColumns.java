/*
 * Writes each End column into a ColumnWriter as half-open runs from the bottom up, each run
 * starting where the last ended. A column gets an obsidian spike, or one island slab (or several
 * stacked slabs found by probing the noise), then painted template blocks, then a prebuilt,
 * sampled feature or tree cover, with air filling every gap up to maxY. sectionIsVoid lets a
 * caller skip sections that no spike, island or city reaches, using the same island-value cut as
 * build. Shared atomic counters spot-check the shortened surface scan and the void skip against
 * full searches, and summary reports them. ReadBiome's public rule and biome fields are read but
 * never set here; they switch slabs and trees to biome-driven blocks.
 */
package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds End columns: obsidian spikes, floating island slabs (single or
 * stacked) and the trees and structures standing on them or over the void.
 */
public final class EndColumns {
    /** Depth of the under-surface layer beneath a slab's top block. */
    private static final int FILLER_DEPTH = 4;
    /**
     * Light level passed with every run this class writes, whether solid or air.
     */
    private static final int END_LIGHT = 15;
    private static final double VOID_EPSILON = 0.0001;
    /** Upper bound on the ceiling scan's start level. */
    private static final int SCAN_CEILING = 96;
    /** Terms of the ramp that sizes the ceiling scan from the island value. */
    private static final int GRADIENT_FROM_Y = 56;
    private static final int GRADIENT_SPAN = 256;
    private static final double GRADIENT_PIVOT = 23.4375;
    /** Added to the island value before sizing the scan; at or below zero the lowest start level is used. */
    private static final double NOISE_HEADROOM = 1.5;
    /**
     * Added to the ramp's base level, so every start level is at least GRADIENT_FROM_Y +
     * CELL_MARGIN = 60.
     */
    private static final int CELL_MARGIN = 4;

    /** The ceiling scan's start level, sized from the column's island value. */
    static int scanCeilingFor(double islandValue) {
        // The ramp rises with reach toward 256 but is capped at SCAN_CEILING. Example: island
        // value 0 gives reach 1.5 and 256 * 1.5 / 24.9375 ≈ 15.4, which rounds up to 16, so the
        // start level is 76. The cap of 96 applies once reach exceeds about 3.71.
        double reach = islandValue + NOISE_HEADROOM;
        if (reach <= 0.0) {
            return GRADIENT_FROM_Y + CELL_MARGIN;
        }
        int ceiling = GRADIENT_FROM_Y + CELL_MARGIN + (int) Math.ceil(GRADIENT_SPAN * reach / (GRADIENT_PIVOT + reach));
        return Math.min(ceiling, SCAN_CEILING);
    }

    /** Turns block states into Distant Horizons block wrappers. */
    public interface BlockWrapping {
        /**
         * Called for every template, painted, rule-chosen and tree block before it is written.
         */
        IDhApiBlockStateWrapper wrap(BlockState state);
    }

    /**
     * Biome-driven surface and tree rules for a column, read from the
     * dimension's biomes.
     */
    public static final class ReadBiome implements TreeCover.Ground {
        /**
         * Supplies surface heights and tree rules to TreeCover.sample, which receives this object
         * as its ground.
         */
        private final EndGround ground;
        private final DimensionBiomes biomes;
        /** The tree being sampled right now, reused per call. */
        private final TreeCover.Canopy canopy = new TreeCover.Canopy();
        /**
         * When null, emitSlab writes plain End stone unless painted blocks are present.
         */
        public BiomeSurfaces.Rule rule;
        /**
         * A non-null biome marks the column as modded, which moves tree sampling from EndFeatures
         * to sampleTree.
         */
        public Holder<Biome> biome;

        public ReadBiome(EndGround ground, DimensionBiomes biomes) {
            this.ground = ground;
            this.biomes = biomes;
        }

        @Override
        public int surfaceTopAt(int blockX, int blockZ) {
            // The no-surface sentinel passes through unchanged; otherwise the result is the level
            // just above the surface block, where a tree would stand.
            int top = ground.surfaceAt(blockX, blockZ);
            return top == Integer.MIN_VALUE ? Integer.MIN_VALUE : top + 1;
        }

        @Override
        public int waterTop() {
            // The End has no water level, so the sentinel is always returned.
            return Integer.MIN_VALUE;
        }

        @Override
        public TreeCover.Rule rulesAt(int blockX, int blockZ) {
            return BiomeTrees.ruleFor(biomes.at(blockX, blockZ));
        }

        private IDhApiBlockStateWrapper at(
                BlockWrapping blocks,
                int worldX,
                int y,
                int worldZ,
                int above,
                int below,
                IDhApiBlockStateWrapper fallback) {
            // A null state from the rule falls back to the block supplied by the caller, which is
            // End stone in every call here.
            BlockState state = rule.blockAt(biome, worldX, y, worldZ, above, below, Integer.MIN_VALUE);
            return state == null ? fallback : blocks.wrap(state);
        }

        private boolean sampleTree(long seed, int worldX, int worldZ, EndFeatures.Cover out) {
            // The canopy filled in here is shared, so a cover that points at it is only valid
            // until the next sampleTree call on this ReadBiome.
            if (!TreeCover.sample(seed, worldX, worldZ, 0, null, this, canopy)) {
                return false;
            }
            // A template takes precedence over a species canopy. A canopy with no species, or with
            // no leaf height (leafTop not above leafBottom), counts as no tree.
            if (canopy.template != null) {
                out.spans = canopy.template;
                out.base = canopy.templateBase;
                return true;
            }
            if (canopy.species != null && canopy.leafTop > canopy.leafBottom) {
                out.canopy = canopy;
                return true;
            }
            return false;
        }
    }

    /** Counters comparing the shortened ceiling scan against a full scan, and the island height range seen. */
    private static final AtomicLong SOLID_COLUMNS = new AtomicLong();
    private static final AtomicLong CEILING_CHECKS = new AtomicLong();
    private static final AtomicLong CEILING_MISSES = new AtomicLong();
    private static final AtomicInteger CEILING_WORST = new AtomicInteger();
    private static final AtomicInteger HIGHEST_TOP = new AtomicInteger(Integer.MIN_VALUE);
    private static final AtomicInteger LOWEST_BOTTOM = new AtomicInteger(Integer.MAX_VALUE);
    /**
     * Counts void columns that build sends straight to buildOverVoid without a surface scan.
     */
    private static final AtomicLong VOID_SKIPS = new AtomicLong();
    /** Every 1024th skipped column is climbed in full to keep the fast path honest. */
    private static final AtomicLong VOID_CHECKS = new AtomicLong();
    /** Skipped columns the full climb disagreed with. */
    private static final AtomicLong VOID_MISSES = new AtomicLong();

    /**
     * True when no spike, island or city can reach the section, so it can be
     * skipped. Stacked terrain is never skipped.
     */
    public static boolean sectionIsVoid(
            SeedColumnSampler sampler,
            long seed,
            int originX,
            int originZ,
            int spanBlocks,
            int columnWidth,
            EndSpikes spikes,
            EndGround ground,
            boolean structuresEnabled,
            boolean stacked) {
        // Every call is counted, including stacked and spike sections that return false early.
        SECTIONS.incrementAndGet();
        if (stacked) {
            return false;
        }
        // A spike anywhere within the section forces it to be built.
        if (spikes.mayReach(originX, originZ, spanBlocks)) {
            return false;
        }
        // This is the same cut build applies to a single column, so the section is skipped only if
        // every sampled point falls at or below it.
        double floor = -0.84365;
        // Sample once per island cell, or per column when columns are wider.
        int step = Math.max(ISLAND_CELL, columnWidth);
        // Example: with spanBlocks 64 and columnWidth 4 the step is 8, giving an 8 by 8 grid of 64
        // samples, all at points on the section's own grid.
        for (int x = originX; x < originX + spanBlocks; x += step) {
            for (int z = originZ; z < originZ + spanBlocks; z += step) {
                if (sampler.endIslandValue(x, z) > floor) {
                    return false;
                }
            }
        }
        // A city over the void still needs the section built.
        if (structuresEnabled && EndFeatures.cityReaches(seed, sampler, ground, originX, originZ, spanBlocks)) {
            return false;
        }
        SECTIONS_SKIPPED.incrementAndGet();
        return true;
    }

    private static final AtomicLong SECTIONS = new AtomicLong();
    private static final AtomicLong SECTIONS_SKIPPED = new AtomicLong();

    /**
     * Island bounds print "?" until some column has recorded a slab.
     */
    public static String summary() {
        int highest = HIGHEST_TOP.get();
        int lowest = LOWEST_BOTTOM.get();
        return String.format(
                "end: %d/%d sections empty, %d void skipped, %d wrong of %d checked, ceiling %d wrong of %d (worst %d blocks), islands y%s..y%s",
                SECTIONS_SKIPPED.get(),
                SECTIONS.get(),
                VOID_SKIPS.get(),
                VOID_MISSES.get(),
                VOID_CHECKS.get(),
                CEILING_MISSES.get(),
                CEILING_CHECKS.get(),
                CEILING_WORST.get(),
                lowest == Integer.MAX_VALUE ? "?" : Integer.toString(lowest),
                highest == Integer.MIN_VALUE ? "?" : Integer.toString(highest));
    }

    /**
     * Stride in blocks of the island-value samples taken by sectionIsVoid.
     */
    private static final int ISLAND_CELL = 8;
    /**
     * Capacity of the per-thread run buffer; addRun keeps the topmost runs when this is exceeded.
     */
    private static final int MAX_STACKED_RUNS = 12;

    private EndColumns() {}

    /**
     * Builds one End column from the bottom up: spike, island slab and its
     * cover, or cover over the void. Returns false only for a void column
     * that received nothing solid.
     */
    public static boolean build(
            ColumnWriter column,
            SeedColumnSampler sampler,
            long seed,
            int worldX,
            int worldZ,
            int minY,
            int maxY,
            IDhApiBlockStateWrapper endStone,
            IDhApiBlockStateWrapper obsidian,
            IDhApiBlockStateWrapper air,
            IDhApiBiomeWrapper biome,
            EndSpikes spikes,
            EndFeatures.Cover cover,
            BlockWrapping blocks,
            SeedGenConfig.Settings settings,
            EndGround ground,
            ReadBiome read,
            boolean stacked,
            TreeTemplate.Column built,
            int builtBase,
            TreeTemplate.Column painted) {
        // The spike is written as a run up to pillarTop, exclusive, with air above it. Spikes take
        // precedence over islands, stacked terrain and cover.
        int pillarTop = spikes.pillarTopAt(worldX, worldZ);
        if (pillarTop > minY) {
            // Clamped so the obsidian run ends at most at maxY - 1, leaving room for the air run.
            int top = Math.min(pillarTop, maxY - 1);
            column.add(0, top - minY, obsidian, biome, END_LIGHT);
            fillAir(column, top, maxY, minY, air, biome);
            return true;
        }
        if (stacked) {
            return buildStacked(
                    column, sampler, seed, worldX, worldZ, minY, maxY, endStone, air, biome, cover, blocks, settings,
                    ground, read, built, builtBase, painted);
        }
        double islandValue = sampler.endIslandValue(worldX, worldZ);
        if (islandValue <= -0.84365) {
            // The mask is true on every 1024th void column. That column is re-searched in full,
            // and any surface found at or above minY counts as a miss.
            if ((VOID_SKIPS.incrementAndGet() & 0x3ff) == 0) {
                VOID_CHECKS.incrementAndGet();
                if (sampler.floatingSurfaceHeight(worldX, worldZ) >= minY) {
                    VOID_MISSES.incrementAndGet();
                }
            }
            return buildOverVoid(
                    column, sampler, seed, worldX, worldZ, minY, maxY, air, biome, cover, blocks, settings, ground,
                    built, builtBase);
        }
        // Only island columns pay the scan; its start level is sized from the island value.
        int topY = sampler.floatingSurfaceHeight(worldX, worldZ, scanCeilingFor(islandValue));
        // Every 4096th island column repeats the search from the full height. The run of misses
        // and the largest height gap show whether scanCeilingFor starts high enough.
        if ((SOLID_COLUMNS.incrementAndGet() & 0xfff) == 0) {
            CEILING_CHECKS.incrementAndGet();
            int fromTrueCeiling = sampler.floatingSurfaceHeight(worldX, worldZ);
            if (fromTrueCeiling != topY) {
                CEILING_MISSES.incrementAndGet();
                CEILING_WORST.accumulateAndGet(Math.abs(fromTrueCeiling - topY), Math::max);
            }
        }
        // A surface found below the section means no slab here, so the column is handled as void.
        if (topY < minY) {
            return buildOverVoid(
                    column, sampler, seed, worldX, worldZ, minY, maxY, air, biome, cover, blocks, settings, ground,
                    built, builtBase);
        }
        // topY is capped at maxY - 2, which keeps at least one level above the slab for air.
        // bottomY is clamped into [minY, topY], so the slab is never empty.
        topY = Mth.clamp(topY, minY, maxY - 2);
        int bottomY = Mth.clamp(sampler.slabBottom(worldX, worldZ, topY), minY, topY);
        HIGHEST_TOP.accumulateAndGet(topY, Math::max);
        LOWEST_BOTTOM.accumulateAndGet(bottomY, Math::min);
        // Writes air from minY up to the slab bottom; this is nothing when the slab starts at
        // minY.
        fillAir(column, minY, bottomY, minY, air, biome);
        emitSlab(column, bottomY, topY, worldX, worldZ, minY, endStone, biome, blocks, read, painted);
        // Painted spans start above the slab. Painted blocks at topY and topY - 1 were already
        // consumed by emitSlab as the top and under blocks.
        int cursor = emitPainted(column, painted, topY + 1, minY, maxY, air, biome, blocks);
        boolean modded = read != null && read.biome != null;
        // A prebuilt column wins over sampling features here.
        boolean found = standsHere(cover, built, builtBase);
        // A sampled feature only counts if it produced template spans. Vanilla trees are requested
        // only when the biome is not modded.
        if (!found) {
            found = EndFeatures.sample(
                            seed,
                            sampler,
                            ground,
                            worldX,
                            worldZ,
                            cover,
                            settings.trees() && !modded,
                            settings.structures())
                    && cover.spans != null;
        }
        // Modded biomes get their trees from the biome's own tree rules instead.
        if (!found && modded && settings.trees()) {
            found = read.sampleTree(seed, worldX, worldZ, cover);
        }
        if (found) {
            cursor = emitCover(column, cover, minY, maxY, cursor, air, blocks, biome);
        }
        // Closes the column with air from wherever the last run ended up to maxY.
        fillAir(column, cursor, maxY, minY, air, biome);
        return true;
    }

    private static boolean standsHere(EndFeatures.Cover cover, TreeTemplate.Column built, int builtBase) {
        if (built == null) {
            return false;
        }
        // The cover is cleared before the prebuilt column is loaded, so nothing left from an
        // earlier column, such as a canopy, survives.
        cover.clear();
        cover.spans = built;
        cover.base = builtBase;
        return true;
    }

    /**
     * Writes one slab. With a surface rule or painted blocks it is End stone,
     * then an under layer up to FILLER_DEPTH blocks deep, then the top block;
     * otherwise plain End stone.
     */
    private static void emitSlab(
            ColumnWriter column,
            int bottomY,
            int topY,
            int worldX,
            int worldZ,
            int minY,
            IDhApiBlockStateWrapper endStone,
            IDhApiBiomeWrapper biome,
            BlockWrapping blocks,
            ReadBiome read,
            TreeTemplate.Column painted) {
        // Painted lookups take precedence over the surface rule. Any painted block or rule
        // switches the slab to the layered form.
        BlockState paintedTop = paintedAt(painted, topY, minY);
        BlockState paintedUnder = paintedAt(painted, topY - 1, minY);
        if ((read != null && read.rule != null) || paintedTop != null || paintedUnder != null) {
            // Example: bottomY 60 and topY 70 give thickness 11 and underBottom 66. That writes
            // End stone at 60 to 65, the under block at 66 to 69, and the top block at 70. With
            // bottomY 60 and topY 62 no End stone is written: the under block covers 60 to 61 and
            // the top block 62.
            int thickness = topY - bottomY + 1;
            IDhApiBlockStateWrapper top = paintedTop != null
                    ? blocks.wrap(paintedTop)
                    : read != null && read.rule != null
                            ? read.at(blocks, worldX, topY, worldZ, 1, thickness, endStone)
                            : endStone;
            IDhApiBlockStateWrapper under = paintedUnder != null
                    ? blocks.wrap(paintedUnder)
                    : read != null && read.rule != null
                            ? read.at(blocks, worldX, topY - 1, worldZ, 2, Math.max(1, thickness - 1), endStone)
                            : endStone;
            int underBottom = Math.max(bottomY, topY - FILLER_DEPTH);
            if (underBottom > bottomY) {
                column.add(bottomY - minY, underBottom - minY, endStone, biome, END_LIGHT);
            }
            if (topY > underBottom) {
                column.add(underBottom - minY, topY - minY, under, biome, END_LIGHT);
            }
            column.add(topY - minY, topY - minY + 1, top, biome, END_LIGHT);
            return;
        }
        column.add(bottomY - minY, topY - minY + 1, endStone, biome, END_LIGHT);
    }

    /** Writes a sampled tree: trunk, air up to the leaves, then one leaf run. Returns the new cursor. */
    private static int emitCanopy(
            ColumnWriter column,
            TreeCover.Canopy tree,
            int minY,
            int maxY,
            int cursor,
            IDhApiBlockStateWrapper air,
            BlockWrapping blocks,
            IDhApiBiomeWrapper biome) {
        if (tree == null || tree.species == null) {
            return cursor;
        }
        // The trunk starts at the cursor, which is the level above the slab or painted blocks, and
        // is capped at maxY - 1.
        if (tree.trunk) {
            int trunkTop = Math.min(tree.trunkTop, maxY - 1);
            if (trunkTop > cursor) {
                column.add(cursor - minY, trunkTop - minY, blocks.wrap(tree.species.log()), biome, END_LIGHT);
                cursor = trunkTop;
            }
        }
        // Leaves never start below the cursor, so they cannot overlap the trunk. Air fills any gap
        // between the trunk top and the leaf bottom.
        int leafBottom = Math.max(cursor, tree.leafBottom);
        int leafTop = Math.min(maxY - 1, tree.leafTop);
        if (leafTop > leafBottom) {
            fillAir(column, cursor, leafBottom, minY, air, biome);
            column.add(leafBottom - minY, leafTop - minY, blocks.wrap(tree.species.leaves()), biome, END_LIGHT);
            cursor = leafTop;
        }
        return cursor;
    }

    /** The state a painted template holds at this world height, if any. */
    private static BlockState paintedAt(TreeTemplate.Column painted, int y, int minY) {
        if (painted == null) {
            return null;
        }
        // Span bounds are offsets from minY and are half-open. The first span containing the
        // height wins, and null means nothing is painted there.
        int height = y - minY;
        for (TreeTemplate.Span span : painted.spans()) {
            if (height >= span.bottom() && height < span.top()) {
                return span.state();
            }
        }
        return null;
    }

    /** Emits a painted template's spans above the cursor, filling gaps with air.
     * Returns the new cursor. */
    static int emitPainted(
            ColumnWriter column,
            TreeTemplate.Column painted,
            int cursor,
            int minY,
            int maxY,
            IDhApiBlockStateWrapper air,
            IDhApiBiomeWrapper biome,
            BlockWrapping blocks) {
        if (painted == null) {
            return cursor;
        }
        // Spans ending at or below the cursor are skipped. A span overlapping the cursor is
        // clipped to start at it, so runs stay contiguous and ascending.
        for (TreeTemplate.Span span : painted.spans()) {
            int bottom = span.bottom() + minY;
            // Capped at maxY - 1 to leave room for the closing air run.
            int top = Math.min(maxY - 1, span.top() + minY);
            if (top > cursor) {
                if (bottom > cursor) {
                    fillAir(column, cursor, bottom, minY, air, biome);
                    cursor = bottom;
                }
                column.add(cursor - minY, top - minY, blocks.wrap(span.state()), biome, END_LIGHT);
                cursor = top;
            }
        }
        return cursor;
    }

    /** Per-thread buffer of (bottom, top) pairs for the solid runs of a stacked column. */
    private static final ThreadLocal<int[]> STACKED_RUNS =
            ThreadLocal.withInitial(() -> new int[2 * MAX_STACKED_RUNS]);

    private static boolean buildStacked(
            ColumnWriter column,
            SeedColumnSampler sampler,
            long seed,
            int worldX,
            int worldZ,
            int minY,
            int maxY,
            IDhApiBlockStateWrapper endStone,
            IDhApiBlockStateWrapper air,
            IDhApiBiomeWrapper biome,
            EndFeatures.Cover cover,
            BlockWrapping blocks,
            SeedGenConfig.Settings settings,
            EndGround ground,
            ReadBiome read,
            TreeTemplate.Column built,
            int builtBase,
            TreeTemplate.Column painted) {
        int[] runs = STACKED_RUNS.get();
        int count = stackedRuns(sampler, worldX, worldZ, minY, maxY, runs);
        // No solid run in range is handled exactly like a void column.
        if (count == 0) {
            return buildOverVoid(
                    column, sampler, seed, worldX, worldZ, minY, maxY, air, biome, cover, blocks, settings, ground,
                    built, builtBase);
        }
        int cursor = minY;
        int topY = minY;
        for (int run = 0; run < count; run++) {
            // Only the top run receives the painted overlay.
            int bottom = Math.max(cursor, runs[2 * run]);
            topY = Math.min(runs[2 * run + 1], maxY - 2);
            if (topY < bottom) {
                continue;
            }
            fillAir(column, cursor, bottom, minY, air, biome);
            emitSlab(
                    column,
                    bottom,
                    topY,
                    worldX,
                    worldZ,
                    minY,
                    endStone,
                    biome,
                    blocks,
                    read,
                    run == count - 1 ? painted : null);
            // The next run or the painted blocks start just above this slab's top block.
            cursor = topY + 1;
            HIGHEST_TOP.accumulateAndGet(topY, Math::max);
            LOWEST_BOTTOM.accumulateAndGet(bottom, Math::min);
        }
        // Painted spans at or below the last slab top are skipped by emitPainted, since cursor is
        // already past them.
        cursor = emitPainted(column, painted, cursor, minY, maxY, air, biome, blocks);
        boolean modded = read != null && read.biome != null;
        // A prebuilt column wins over sampling features here.
        boolean found = standsHere(cover, built, builtBase);
        if (!found) {
            found = EndFeatures.sample(
                            seed,
                            sampler,
                            ground,
                            worldX,
                            worldZ,
                            cover,
                            settings.trees() && !modded,
                            settings.structures())
                    && cover.spans != null;
        }
        if (!found && modded && settings.trees()) {
            found = read.sampleTree(seed, worldX, worldZ, cover);
        }
        if (found) {
            cursor = emitCover(column, cover, minY, maxY, cursor, air, blocks, biome);
        }
        fillAir(column, cursor, maxY, minY, air, biome);
        return true;
    }

    /**
     * Finds the solid runs of a column by climbing one noise cell per probe
     * and bisecting only where solidity flips. Returns the number of runs.
     */
    private static int stackedRuns(
            SeedColumnSampler sampler, int worldX, int worldZ, int minY, int maxY, int[] runs) {
        // Probes are placed at minY, then every cell height, with the last probe clamped to maxY -
        // 1. A cell height below 1 is treated as 1.
        int step = Math.max(1, sampler.cellHeight());
        int top = maxY - 1;
        int count = 0;
        int y = minY;
        boolean solid = sampler.solidAt(worldX, y, worldZ);
        int runBottom = y;
        while (y < top) {
            int next = Math.min(y + step, top);
            boolean nextSolid = sampler.solidAt(worldX, next, worldZ);
            if (nextSolid != solid) {
                // crossing returns the first level with the new state. Example: air at y 16 and
                // solid at 24 might give 19, opening a run at 19. Later, solid at 40 and air at 48
                // might give 45, which closes the run as (19, 44).
                int edge = crossing(sampler, worldX, worldZ, y, next, solid);
                if (solid) {
                    count = addRun(runs, count, runBottom, edge - 1);
                } else {
                    runBottom = edge;
                }
                solid = nextSolid;
            }
            y = next;
        }
        // A run still open at the last probe is closed at maxY - 1.
        if (solid) {
            count = addRun(runs, count, runBottom, top);
        }
        return count;
    }

    /** Exposes the run search for verification. */
    static int stackedRunsForCheck(
            SeedColumnSampler sampler, int worldX, int worldZ, int minY, int maxY, int[] runs) {
        return stackedRuns(sampler, worldX, worldZ, minY, maxY, runs);
    }

    private static int addRun(int[] runs, int count, int bottom, int top) {
        // Example: with 12 runs stored, the pairs in slots 1 to 11 shift down to slots 0 to 10.
        // The new run takes slot 11 and the count stays at 12.
        if (count == MAX_STACKED_RUNS) {
            // When full, drop the lowest run so the topmost ones are kept.
            System.arraycopy(runs, 2, runs, 0, runs.length - 2);
            count--;
        }
        runs[2 * count] = bottom;
        runs[2 * count + 1] = top;
        return count + 1;
    }

    private static int crossing(SeedColumnSampler sampler, int worldX, int worldZ, int low, int high, boolean state) {
        // Keeps the rule that below has the given state and above does not, halving the gap until
        // they are adjacent. Example: low 16 and high 24 probe 20, then 18 or 22, then one more
        // level.
        int below = low;
        int above = high;
        while (above - below > 1) {
            int mid = below + ((above - below) >> 1);
            if (sampler.solidAt(worldX, mid, worldZ) == state) {
                below = mid;
            } else {
                above = mid;
            }
        }
        return above;
    }

    /**
     * No island at this column: only a prebuilt column or a feature over the
     * void is written. Returns whether anything solid was emitted.
     */
    private static boolean buildOverVoid(
            ColumnWriter column,
            SeedColumnSampler sampler,
            long seed,
            int worldX,
            int worldZ,
            int minY,
            int maxY,
            IDhApiBlockStateWrapper air,
            IDhApiBiomeWrapper biome,
            EndFeatures.Cover cover,
            BlockWrapping blocks,
            SeedGenConfig.Settings settings,
            EndGround ground,
            TreeTemplate.Column built,
            int builtBase) {
        // Nothing is written below the cover, so a template or canopy starts at minY or at its own
        // base.
        int cursor = minY;
        boolean solid = false;
        // A prebuilt column skips sampling. Otherwise only a sampled feature with template spans
        // is written; a canopy alone is ignored here.
        if (standsHere(cover, built, builtBase)
                || EndFeatures.sampleOverVoid(
                        seed, sampler, ground, worldX, worldZ, cover, settings.structures())
                        && cover.spans != null) {
            int after = emitCover(column, cover, minY, maxY, cursor, air, blocks, biome);
            // The column counts as solid only if emitCover advanced the cursor, meaning at least
            // one block run was written.
            solid = after != cursor;
            cursor = after;
        }
        fillAir(column, cursor, maxY, minY, air, biome);
        return solid;
    }

    private static void fillAir(
            ColumnWriter column,
            int fromY,
            int toY,
            int minY,
            IDhApiBlockStateWrapper air,
            IDhApiBiomeWrapper biome) {
        // An empty or inverted range writes nothing, which lets callers pass bounds that may
        // already meet.
        if (toY > fromY) {
            column.add(fromY - minY, toY - minY, air, biome, END_LIGHT);
        }
    }

    /** Writes the cover's template spans, or its canopy when it has no
     * template. Returns the new cursor. */
    private static int emitCover(
            ColumnWriter column,
            EndFeatures.Cover cover,
            int minY,
            int maxY,
            int cursor,
            IDhApiBlockStateWrapper air,
            BlockWrapping blocks,
            IDhApiBiomeWrapper biome) {
        // With no template the canopy is written instead, which may be null; emitCanopy then
        // returns the cursor unchanged.
        if (cover.spans == null) {
            return emitCanopy(column, cover.canopy, minY, maxY, cursor, air, blocks, biome);
        }
        for (TreeTemplate.Span span : cover.spans.spans()) {
            // Span offsets are added to cover.base to give world heights. Each span is clipped to
            // the cursor below and maxY - 1 above, and spans left empty are skipped.
            int spanBottom = Math.max(cursor, cover.base + span.bottom());
            int spanTop = Math.min(maxY - 1, cover.base + span.top());
            if (spanTop > spanBottom) {
                fillAir(column, cursor, spanBottom, minY, air, biome);
                column.add(spanBottom - minY, spanTop - minY, blocks.wrap(span.state()), biome, END_LIGHT);
                cursor = spanTop;
            }
        }
        return cursor;
    }

}
