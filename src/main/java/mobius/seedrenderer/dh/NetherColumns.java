/*
 * Builds the vertical block layout of one Nether column for Distant Horizons by marching a
 * seed-based solidity sampler up the column to find solid/open boundaries, then writing each run
 * to a ColumnWriter from bottom to top. Solid runs get an underside, filler and top block, taken
 * from the palette or from a surface rule through ReadGround. Open runs are lava up to y 32 and
 * air above it. When a feature cover overlaps an open run, it is written inside that run between
 * the lava and air parts. The caller owns Profile as scratch that march refills on each call, and
 * static counters collect statistics that summary reports.
 */
package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fills one Nether column: solid runs, lava below y 32, air above it,
 * and any feature cover inside the open runs.
 */
public final class NetherColumns {

    /**
     * Turns a Minecraft block state into its Distant Horizons wrapper; used for tree logs and
     * leaves, template spans and surface-rule results.
     */
    public interface BlockWrapping {
        IDhApiBlockStateWrapper wrap(BlockState state);
    }

    /** Blocks for solid runs when no ground read is given, plus the column biome. */
    public record Palette(IDhApiBlockStateWrapper floor,
                          IDhApiBlockStateWrapper ceiling,
                          IDhApiBlockStateWrapper filler,
                          IDhApiBiomeWrapper biome) {}

    private static final int SKY_LIGHT = 0;
    /**
     * Serves both as the light given to lava and fire spans and as the distance over which lightAt
     * fades to ambient.
     */
    private static final int LAVA_LIGHT = 15;
    private static final int AMBIENT_LIGHT = 0;
    /**
     * Open runs hold lava below this y and air from it up; it is also the centre of the lightAt
     * falloff.
     */
    private static final int LAVA_LEVEL = 32;
    /**
     * Caps runs per column: march stops splitting after 19 crossings, so the last run absorbs the
     * rest and bounds needs 21 slots.
     */
    private static final int MAX_RUNS = 20;

    /**
     * Process-wide counters, updated atomically; only summary reads them.
     */
    private static final AtomicLong COLUMNS = new AtomicLong();
    private static final AtomicLong RUNS = new AtomicLong();
    private static final AtomicLong SAMPLES = new AtomicLong();

    private NetherColumns() {}

    /**
     * Mutable holder the caller fills; rule, biome, blocks and fallback must all be set before
     * emitSolid calls at.
     */
    public static final class ReadGround {
        public BiomeSurfaces.Rule rule;
        public Holder<Biome> biome;
        public BlockWrapping blocks;
        /** Used when the surface rule yields no block. */
        public IDhApiBlockStateWrapper fallback;

        /**
         * above and below are block counts within the solid run at this y, and fluidTop is 32 only
         * for runs lying wholly below lava level; a null rule result falls back.
         */
        private IDhApiBlockStateWrapper at(int worldX, int y, int worldZ,
                                           int above, int below, int fluidTop) {
            BlockState state = rule.blockAt(biome, worldX, y, worldZ, above, below, fluidTop);
            return state == null ? fallback : blocks.wrap(state);
        }
    }

    /** Solid/open run boundaries of one column, filled by march. */
    public static final class Profile {
        /**
         * Run i covers bounds[i] inclusive to bounds[i + 1] exclusive; after march, bounds[0] is
         * minY and bounds[count] is maxY.
         */
        private final int[] bounds = new int[MAX_RUNS + 1];
        private int count;
        private boolean startsSolid;

        /**
         * Runs alternate, so parity decides: with startsSolid true, run 0 is solid, run 1 open,
         * run 2 solid.
         */
        private boolean solidRun(int index) {
            return startsSolid == ((index & 1) == 0);
        }
    }

    public static void build(ColumnWriter column, SeedColumnSampler sampler,
                             Profile profile, NetherGround ground, NetherBiomes biome,
                             NetherFeatures.Cover cover, BlockWrapping blocks,
                             SeedGenConfig.Settings settings, long seed,
                             int worldX, int worldZ, int minY, int maxY, Palette palette,
                             IDhApiBlockStateWrapper air, IDhApiBlockStateWrapper lava,
                             IDhApiBlockStateWrapper bedrock, IDhApiBlockStateWrapper basalt,
                             IDhApiBlockStateWrapper fire, IDhApiBlockStateWrapper brick,
                             ReadGround read, NetherFeatures.ReadTrees readTrees,
                             TreeTemplate.Column built, int builtBase) {
        // march must run first, because every later step reads the profile of this column.
        COLUMNS.incrementAndGet();
        march(sampler, profile, worldX, worldZ, minY, maxY);
        boolean found;
        // A prebuilt template column bypasses feature sampling: cover is cleared, then given those
        // spans anchored at builtBase.
        if (built != null) {
            cover.clear();
            cover.spans = built;
            cover.base = builtBase;
            found = true;
        } else {
            found = NetherFeatures.sample(seed, sampler, ground, biome, worldX, worldZ,
                    cover, settings.trees(), settings.structures(), readTrees);
        }
        // A sampled feature counts only if it left something to draw.
        boolean covered = found
                && (cover.spans != null || cover.fortress != null
                    || cover.canopy != null || cover.shape != NetherFeatures.Shape.NONE);
        int coverBottom = covered ? cover.base : Integer.MAX_VALUE;
        // For a sampled tree, cover starts at the top log block (or at the leaves), so at most one
        // trunk block shows below the canopy.
        if (covered && cover.spans == null && cover.canopy != null) {
            coverBottom = cover.canopy.trunk ? cover.canopy.trunkTop - 1 : cover.canopy.leafBottom;
        }
        // coverTop is exclusive: the template's top, the leaf top, or the shape top.
        int coverTop = !covered ? Integer.MIN_VALUE
                : cover.spans != null ? cover.base + cover.spans.top()
                : cover.canopy != null ? cover.canopy.leafTop : cover.shapeTop;
        // Where supportsAt holds, the fortress is drawn from the floor of the open run holding its
        // base, filling the gap beneath it.
        boolean supported = cover.fortress != null
                && NetherFortressShapes.supportsAt(cover.fortress, worldX, worldZ);
        if (supported) {
            coverBottom = openRunFloor(profile, coverBottom);
        }
        for (int run = 0; run < profile.count; run++) {
            int fromY = profile.bounds[run];
            int toY = profile.bounds[run + 1];
            // Empty runs are skipped and not counted.
            if (toY <= fromY) {
                continue;
            }
            RUNS.incrementAndGet();
            if (profile.solidRun(run)) {
                emitSolid(column, profile, fromY, toY, minY, maxY, palette, bedrock, read,
                        worldX, worldZ);
            } else if (covered && coverTop > fromY && coverBottom < toY) {
                emitOpen(column, profile, fromY, Math.max(fromY, coverBottom),
                        minY, palette, air, lava);
                int cursor = emitCover(column, cover, profile, supported,
                        Math.max(fromY, coverBottom), Math.min(toY, coverTop), minY,
                        palette, air, blocks, basalt, fire, brick, worldX, worldZ);
                emitOpen(column, profile, cursor, toY, minY, palette, air, lava);
            } else {
                emitOpen(column, profile, fromY, toY, minY, palette, air, lava);
            }
        }
    }

    /** Top block of the highest solid run below the last run, or MIN_VALUE if it is under lava level. */
    static int floorOf(SeedColumnSampler sampler, Profile profile, int worldX, int worldZ,
                       int minY, int maxY) {
        march(sampler, profile, worldX, worldZ, minY, maxY);
        // Starts at count - 2 so the last run, which reaches maxY, is never taken; e.g. a solid
        // run ending at 65 gives 64, one ending at 30 gives MIN_VALUE.
        for (int run = profile.count - 2; run >= 0; run--) {
            if (profile.solidRun(run)) {
                int top = profile.bounds[run + 1] - 1;
                return top < LAVA_LEVEL ? Integer.MIN_VALUE : top;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Writes the cover within fromY..toY and returns the y it filled up to; fortress wins over
     * shape, shape over tree, and template spans come last.
     */
    private static int emitCover(ColumnWriter column, NetherFeatures.Cover cover,
                                 Profile profile, boolean supported, int fromY, int toY,
                                 int minY, Palette palette, IDhApiBlockStateWrapper air,
                                 BlockWrapping blocks, IDhApiBlockStateWrapper basalt,
                                 IDhApiBlockStateWrapper fire, IDhApiBlockStateWrapper brick,
                                 int worldX, int worldZ) {
        if (cover.fortress != null) {
            return NetherFortressShapes.emit(column, cover.fortress, supported,
                    worldX, worldZ, fromY, toY, minY, brick,
                    air, palette.biome(), lightAt(fromY), SKY_LIGHT);
        }
        if (cover.shape != NetherFeatures.Shape.NONE) {
            if (toY <= fromY) {
                return fromY;
            }
            boolean isFire = cover.shape == NetherFeatures.Shape.FIRE;
            // Fire spans carry full lava light; basalt uses the falloff.
            column.add(fromY - minY, toY - minY, isFire ? fire : basalt,
                    palette.biome(), isFire ? LAVA_LIGHT : lightAt(fromY), SKY_LIGHT);
            return toY;
        }
        if (cover.spans == null) {
            TreeCover.Canopy tree = cover.canopy;
            if (tree == null || tree.species == null) {
                return fromY;
            }
            // Trunk up to trunkTop, an air gap up to leafBottom if needed, then leaves, all
            // clipped to toY.
            int cursor = fromY;
            if (tree.trunk) {
                int trunkTop = Math.min(toY, tree.trunkTop);
                if (trunkTop > cursor) {
                    column.add(cursor - minY, trunkTop - minY, blocks.wrap(tree.species.log()),
                            palette.biome(), lightAt(cursor), SKY_LIGHT);
                    cursor = trunkTop;
                }
            }
            int leafBottom = Math.max(cursor, tree.leafBottom);
            int leafTop = Math.min(toY, tree.leafTop);
            if (leafTop > leafBottom) {
                if (leafBottom > cursor) {
                    column.add(cursor - minY, leafBottom - minY, air,
                            palette.biome(), lightAt(cursor), SKY_LIGHT);
                }
                column.add(leafBottom - minY, leafTop - minY,
                        blocks.wrap(tree.species.leaves()),
                        palette.biome(), lightAt(leafBottom), SKY_LIGHT);
                return leafTop;
            }
            return cursor;
        }
        // Spans are offset by base and clipped to the range; gaps between them become air, and a
        // span lying under the cursor is trimmed or skipped.
        int cursor = fromY;
        for (TreeTemplate.Span span : cover.spans.spans()) {
            int spanBottom = Math.max(cursor, cover.base + span.bottom());
            int spanTop = Math.min(toY, cover.base + span.top());
            if (spanTop <= spanBottom) {
                continue;
            }
            if (spanBottom > cursor) {
                column.add(cursor - minY, spanBottom - minY, air, palette.biome(),
                        lightAt(cursor), SKY_LIGHT);
            }
            column.add(spanBottom - minY, spanTop - minY, blocks.wrap(span.state()),
                    palette.biome(), lightAt(spanBottom), SKY_LIGHT);
            cursor = spanTop;
        }
        return cursor;
    }

    /**
     * Samples every cellHeight blocks from minY to maxY - 1; each state change is bisected to the
     * exact block, e.g. step 8, solid at 40 and open at 48 gives a boundary between 41 and 48.
     */
    private static void march(SeedColumnSampler sampler, Profile profile, int worldX,
                              int worldZ, int minY, int maxY) {
        int step = sampler.cellHeight();
        int top = maxY - 1;
        boolean solid = sampler.solidAt(worldX, minY, worldZ);
        profile.startsSolid = solid;
        profile.count = 0;
        profile.bounds[0] = minY;
        int samples = 1;
        int y = minY;
        while (y < top && profile.count < MAX_RUNS - 1) {
            int next = Math.min(y + step, top);
            boolean nextSolid = sampler.solidAt(worldX, next, worldZ);
            samples++;
            if (nextSolid != solid) {
                profile.bounds[++profile.count] = crossing(sampler, worldX, worldZ, y, next, solid);
                samples += crossingSamples(step);
                solid = nextSolid;
            }
            y = next;
        }
        // Closes the last run at maxY even though sampling stopped at maxY - 1.
        profile.bounds[++profile.count] = maxY;
        // samples counts the bisection probes by estimate, not by exact tally.
        SAMPLES.addAndGet(samples);
    }

    /**
     * Keeps below on a y sampled as state and above on one that differs, halving until they touch;
     * returns the first differing y.
     */
    private static int crossing(SeedColumnSampler sampler, int worldX, int worldZ,
                                int low, int high, boolean state) {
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

    private static int crossingSamples(int step) {
        // Roughly ceil(log2(step)): for step 8, max(1, 7) is 7, leading zeros are 29, giving 3
        // probes (gap 8, 4, 2, 1).
        return 32 - Integer.numberOfLeadingZeros(Math.max(1, step - 1));
    }

    /**
     * Example run 20..50: lava 20..32 at light 15, then air 32..50 starting at lightAt(32) = 15.
     */
    private static void emitOpen(ColumnWriter column, Profile profile, int fromY, int toY,
                                 int minY, Palette palette, IDhApiBlockStateWrapper air,
                                 IDhApiBlockStateWrapper lava) {
        if (toY <= fromY) {
            return;
        }
        int lavaTop = Math.min(toY, LAVA_LEVEL);
        if (lavaTop > fromY) {
            column.add(fromY - minY, lavaTop - minY, lava, palette.biome(), LAVA_LIGHT, SKY_LIGHT);
        }
        if (toY > lavaTop) {
            int airBottom = Math.max(fromY, lavaTop);
            column.add(airBottom - minY, toY - minY, air, palette.biome(),
                    lightAt(airBottom), SKY_LIGHT);
        }
    }

    /**
     * A one-block run gets only the underside block; a two-block run gets underside then top;
     * filler fills only what lies between.
     */
    private static void emitSolid(ColumnWriter column, Profile profile, int fromY, int toY,
                                  int minY, int maxY, Palette palette,
                                  IDhApiBlockStateWrapper bedrock,
                                  ReadGround read, int worldX, int worldZ) {
        // Bottom block, filler, then the top block; bedrock at the world limits.
        IDhApiBlockStateWrapper underside = palette.ceiling();
        IDhApiBlockStateWrapper inside = palette.filler();
        IDhApiBlockStateWrapper top = palette.floor();
        if (read != null) {
            int thickness = toY - fromY;
            // Only runs ending below lava level report lava as the fluid above them.
            int fluidTop = toY < LAVA_LEVEL ? LAVA_LEVEL : Integer.MIN_VALUE;
            underside = read.at(worldX, fromY, worldZ, thickness, 1, Integer.MIN_VALUE);
            inside = read.at(worldX, Math.max(fromY, toY - 2), worldZ,
                    2, Math.max(1, thickness - 1), fluidTop);
            top = read.at(worldX, toY - 1, worldZ, 1, thickness, fluidTop);
        }
        int cursor = fromY;
        // A run starting at minY gets bedrock at the bottom instead of its underside.
        column.add(cursor - minY, cursor + 1 - minY,
                fromY == minY ? bedrock : underside,
                palette.biome(), lightAt(cursor), SKY_LIGHT);
        cursor++;
        int skinTop = Math.max(cursor, toY - 1);
        if (skinTop > cursor) {
            column.add(cursor - minY, skinTop - minY, inside, palette.biome(),
                    lightAt(cursor), SKY_LIGHT);
            cursor = skinTop;
        }
        if (toY > cursor) {
            // A run reaching maxY gets bedrock at the top instead of its top block.
            column.add(cursor - minY, toY - minY,
                    toY == maxY ? bedrock : top, palette.biome(),
                    lightAt(cursor), SKY_LIGHT);
        }
    }

    /** Start of the open run containing blockY, or blockY when not open. */
    private static int openRunFloor(Profile profile, int blockY) {
        for (int run = 0; run < profile.count; run++) {
            if (profile.solidRun(run) || blockY <= profile.bounds[run]
                    || blockY > profile.bounds[run + 1]) {
                continue;
            }
            return profile.bounds[run];
        }
        return blockY;
    }

    private static int lightAt(int blockY) {
        // Light fades one level per block from lava level: y 40 gives 7, y 50 gives ambient 0.
        int distance = Math.abs(blockY - LAVA_LEVEL);
        return distance >= LAVA_LIGHT ? AMBIENT_LIGHT : LAVA_LIGHT - distance;
    }

    public static String summary() {
        // Clamping to 1 avoids dividing by zero before any column is built; the count printed is
        // still the raw value.
        long columns = Math.max(1, COLUMNS.get());
        return String.format("nether: %d columns, %.1f runs, %.1f samples each",
                COLUMNS.get(), RUNS.get() / (double) columns,
                SAMPLES.get() / (double) columns);
    }
}
