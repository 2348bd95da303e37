package mobius.seedrenderer.dh;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * The structure placements near one section, solved once and stamped into every column the section
 * passes over.
 *
 * <p>One cover is reused from one section to the next. It is not thread-safe; the shared {@link Sites}
 * cache is.</p>
 */
public final class StructureCover {

    /** What a ground supplier answers when the terrain surface is unknown. */
    public static final int NO_GROUND = Integer.MIN_VALUE;

    /** At most this many placements are held for one section; further ones are dropped. */
    private static final int MAX_SITES = 16;

    /**
     * Solved placements keyed by structure set and region, shared between sections. Cleared whole once it
     * holds {@link #LIMIT} entries.
     */
    public static final class Sites {
        private static final int LIMIT = 65536;

        private final java.util.concurrent.ConcurrentHashMap<Long, Placement[]> solved =
                new java.util.concurrent.ConcurrentHashMap<>();

        Placement[] get(long key) { return solved.get(key); }

        void put(long key, Placement[] placements) {
            // The cache is emptied whole rather than evicted entry by entry, which bounds its
            // memory at LIMIT solved sites.
            if (solved.size() >= LIMIT) solved.clear();
            // If two threads solve the same site, the first stored answer is kept.
            solved.putIfAbsent(key, placements);
        }
    }

    /**
     * A solved placement: the template, the point it is anchored to, its base height above the world's
     * minimum Y, and its rotation.
     */
    private record Placement(TreeTemplate template, int x, int z, int base, int rotation) {
    }

    private static final Placement[] NOTHING = new Placement[0];

    private final SeedColumnSampler sampler;
    private final long seed;
    private final int minY;
    private final int seaLevel;
    private final Sites sites;
    private final ModStructures.World mods;

    /** Mod structure pieces for the section now loaded. */
    private final List<ModStructures.Placement> modPieces = new ArrayList<>();
    private final List<Placement> solving = new ArrayList<>();

    private final TreeTemplate[] templates = new TreeTemplate[MAX_SITES];
    private final int[] centreX = new int[MAX_SITES];
    private final int[] centreZ = new int[MAX_SITES];
    private final int[] bases = new int[MAX_SITES];
    private final int[] rotations = new int[MAX_SITES];
    private int siteCount;

    public StructureCover(SeedColumnSampler sampler, long seed, int minY, int seaLevel,
                          Sites sites, ModStructures.World mods) {
        this.sampler = sampler;
        this.seed = seed;
        this.minY = minY;
        this.seaLevel = seaLevel;
        this.sites = sites;
        this.mods = mods;
    }

    /** Gather the placements that could reach this section, vanilla sites included. */
    public void beginSection(int originX, int originZ, int widthInBlocks) {
        beginSection(originX, originZ, widthInBlocks, true);
    }

    /**
     * As {@link #beginSection(int, int, int)}; when {@code vanillaSites} is off, only the mod structure
     * pieces are gathered.
     */
    public void beginSection(int originX, int originZ, int widthInBlocks, boolean vanillaSites) {
        siteCount = 0;
        modPieces.clear();
        if (mods != null) {
            mods.collect(sampler, originX, originZ, widthInBlocks, modPieces);
            index(originX, originZ, widthInBlocks);
        }
        int reach = vanillaSites ? Structures.maxRadius() : 0;
        if (reach <= 0) return;
        // Village houses land up to VILLAGE_OUTER_RADIUS blocks from the site, so the search
        // widens by that much to catch houses whose centre lies outside the section.
        reach += VILLAGE_OUTER_RADIUS;

        // An arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1 rather
        // than 0.
        int chunkX0 = (originX - reach) >> 4, chunkX1 = (originX + widthInBlocks + reach) >> 4;
        int chunkZ0 = (originZ - reach) >> 4, chunkZ1 = (originZ + widthInBlocks + reach) >> 4;
        for (Structures.Set set : Structures.OVERWORLD) {
            // With mods loaded, only the sets the mod world still draws are placed.
            if (mods != null && !mods.draws(set)) continue;
            int regionX0 = Math.floorDiv(chunkX0, set.spacing), regionX1 = Math.floorDiv(chunkX1, set.spacing);
            int regionZ0 = Math.floorDiv(chunkZ0, set.spacing), regionZ1 = Math.floorDiv(chunkZ1, set.spacing);
            for (int rz = regionZ0; rz <= regionZ1; rz++) {
                for (int rx = regionX0; rx <= regionX1; rx++)
                    consider(set, rx, rz, originX, originZ, widthInBlocks, reach);
            }
        }
    }

    private void consider(Structures.Set set, int regionX, int regionZ,
                          int originX, int originZ, int widthInBlocks, int reach) {
        if (siteCount == MAX_SITES) return; // no room left
        long site = Structures.siteInRegion(seed, set, regionX, regionZ);
        // This is the middle block of the chosen chunk, for example chunk 3 giving block 56.
        int aroundX = (Structures.chunkX(site) << 4) + 8, aroundZ = (Structures.chunkZ(site) << 4) + 8;
        if (aroundX + reach < originX || aroundX - reach > originX + widthInBlocks
                || aroundZ + reach < originZ || aroundZ - reach > originZ + widthInBlocks) return;

        // Each site is solved at most once; the answer is cached in the shared sites.
        long key = key(set, regionX, regionZ);
        Placement[] placements = sites.get(key);
        if (placements == null) {
            placements = solve(set, site, aroundX, aroundZ);
            sites.put(key, placements);
        }
        // Cached placements are re-added for every section; add drops any beyond MAX_SITES.
        for (Placement placement : placements) add(placement);
    }

    private Placement[] solve(Structures.Set set, long site, int aroundX, int aroundZ) {
        int chunkX = Structures.chunkX(site), chunkZ = Structures.chunkZ(site);
        if (!Structures.carriesStructure(seed, set, chunkX, chunkZ)) return NOTHING;
        int surface = sampler.surfaceHeight(aroundX, aroundZ, SampleQuality.STANDARD, 1);
        // For an underwater site the biome is read at sea level rather than at the sea floor.
        Holder<Biome> biome = sampler.biome(aroundX, Math.max(surface, seaLevel), aroundZ);
        if (!Structures.allowedIn(set, biome)) return NOTHING;
        // Ocean monuments skip the flatness check.
        if (set != Structures.Set.OCEAN_MONUMENT && !isFlatEnough(aroundX, aroundZ, surface)) return NOTHING;
        solving.clear();
        if (set == Structures.Set.VILLAGE) addVillage(aroundX, aroundZ, surface, biome, site);
        else place(Structures.templateFor(set, biome, site), aroundX, aroundZ, surface, rotationFor(site));
        // An empty result returns the shared NOTHING array, so no new array is allocated for a
        // site that places nothing.
        return solving.isEmpty() ? NOTHING : solving.toArray(NOTHING);
    }

    /** One cache key per structure set and region. */
    private static long key(Structures.Set set, int regionX, int regionZ) {
        // The set ordinal takes the top 8 bits and each region coordinate keeps its low 28 bits,
        // so a negative region such as -1 is stored as 0xFFFFFFF. Regions that differ only above
        // bit 27 share a key.
        return ((long) set.ordinal() << 56) | ((regionX & 0xFFFFFFFL) << 28) | (regionZ & 0xFFFFFFFL);
    }

    /**
     * The village centre and up to {@link #VILLAGE_HOUSES} houses scattered around it; a house is dropped
     * when its ground is too far from the centre's or not flat enough.
     */
    private void addVillage(int villageX, int villageZ, int villageY, Holder<Biome> biome, long site) {
        place(Structures.villageCentre(biome, site), villageX, villageZ, villageY, rotationFor(site));
        for (int house = 0; house < VILLAGE_HOUSES; house++) {
            // House fields come from separate bit ranges of one roll: angle from bits 16-31,
            // distance from bits 32-47 and rotation from bits 8-9. For example, 0x8000 in both the
            // angle and distance fields gives an angle of pi and a distance of 14 + 15 = 29.
            long roll = site * 0x9E3779B97F4A7C15L + house * 0xC2B2AE3D27D4EB4FL;
            double angle = ((roll >>> 16) & 0xFFFF) / 65536.0 * Math.PI * 2;
            double distance = VILLAGE_INNER_RADIUS
                    + ((roll >>> 32) & 0xFFFF) / 65536.0 * (VILLAGE_OUTER_RADIUS - VILLAGE_INNER_RADIUS);
            int x = villageX + (int) Math.round(Math.cos(angle) * distance);
            int z = villageZ + (int) Math.round(Math.sin(angle) * distance);
            int surface = sampler.surfaceHeight(x, z, SampleQuality.STANDARD, 1);
            if (Math.abs(surface - villageY) > VILLAGE_MAX_STEP || !isFlatEnough(x, z, surface)) continue;
            place(Structures.villageHouse(biome, roll), x, z, surface, (int) (roll >>> 8) & 3);
        }
    }

    /** Queues a placement for the site being solved; a null template places nothing. */
    private void place(TreeTemplate template, int x, int z, int surface, int rotation) {
        // The base counts from the world's minimum Y and sits one block above the surface. With
        // surface 64 and minY -64 it is 129.
        if (template != null) solving.add(new Placement(template, x, z, surface - minY + 1, rotation));
    }

    private void add(Placement placement) {
        if (siteCount == MAX_SITES) return; // no room left
        templates[siteCount] = placement.template();
        centreX[siteCount] = placement.x();
        centreZ[siteCount] = placement.z();
        bases[siteCount] = placement.base();
        rotations[siteCount] = placement.rotation();
        siteCount++;
    }

    /**
     * Rotation uses bits 13-14 of the site, giving a value from 0 to 3.
     */
    private static int rotationFor(long site) { return (int) (site >>> 13) & 3; }

    /**
     * Whether the surface over the probe ring around a point varies by no more than
     * {@link #MAX_GROUND_VARIATION} blocks.
     */
    private boolean isFlatEnough(int x, int z, int surface) {
        int lowest = surface, highest = surface;
        for (int i = 0; i < FLATNESS_PROBES.length; i += 2) {
            int rimmed = sampler.surfaceHeight(x + FLATNESS_PROBES[i], z + FLATNESS_PROBES[i + 1],
                    SampleQuality.STANDARD, 1);
            lowest = Math.min(lowest, rimmed);
            highest = Math.max(highest, rimmed);
        }
        return highest - lowest <= MAX_GROUND_VARIATION;
    }

    /** (x, z) offset pairs of the probe ring: four points 10 blocks out and four diagonals. */
    private static final int[] FLATNESS_PROBES = {-10, 0, 10, 0, 0, -10, 0, 10, -7, -7, 7, 7, -7, 7, 7, -7};
    private static final int MAX_GROUND_VARIATION = 6;
    private static final int VILLAGE_HOUSES = 10;
    private static final int VILLAGE_INNER_RADIUS = 14;
    private static final int VILLAGE_OUTER_RADIUS = 44;
    private static final int VILLAGE_MAX_STEP = 5;

    public void clear() {
        siteCount = 0;
        modPieces.clear();
    }

    public boolean isEmpty() { return siteCount == 0 && modPieces.isEmpty(); }

    /**
     * The structure column at a block column, or null when no structure covers it. {@code baseOut[0]}
     * receives the base to lay the column on.
     */
    public TreeTemplate.Column coverAt(int blockX, int blockZ, int surfaceDh, int[] baseOut) {
        return coverAt(blockX, blockZ, () -> surfaceDh, baseOut);
    }

    /**
     * As {@link #coverAt(int, int, int, int[])}, but the terrain surface is asked for only when a piece
     * actually follows the ground. A following piece is skipped when the surface is {@link #NO_GROUND}.
     */
    public TreeTemplate.Column coverAt(int blockX, int blockZ, java.util.function.IntSupplier ground,
                                       int[] baseOut) {
        for (int i = 0; i < siteCount; i++) {
            // Vanilla sites are tested in the order they were added, and the first that covers the
            // column wins over every later site and all mod pieces.
            TreeTemplate.Column column =
                    templates[i].columnAt(rotations[i], blockX - centreX[i], blockZ - centreZ[i]);
            if (column != null) {
                baseOut[0] = bases[i];
                return column;
            }
        }
        // No vanilla site here: merge the mod pieces covering this column.
        IntArrayList near = modPieces.isEmpty() ? null : cellAt(blockX, blockZ);
        if (near == null || near.isEmpty()) return null;
        merged.clear();
        for (int n = 0; n < near.size(); n++) {
            ModStructures.Placement piece = modPieces.get(near.getInt(n));
            if (!piece.covers(blockX, blockZ)) continue;
            // Fixed mod pieces are based at their own Y relative to minY, with no +1.
            // Ground-following pieces take the supplier's value unchanged.
            int base = piece.y() - minY;
            if (piece.followsGround()) {
                base = ground.getAsInt();
                if (base == NO_GROUND) continue; // surface unknown
            }
            TreeTemplate.Column column = piece.capture().columnAt(0, blockX - piece.x(), blockZ - piece.z());
            if (column != null) merged.add(column, base);
        }
        if (merged.isEmpty()) return null;
        // The merged spans already carry their bases, so the caller adds nothing.
        baseOut[0] = 0;
        return merged.column();
    }

    /** Overlapping mod pieces merged block by block, later pieces overwriting earlier ones. */
    private final Merged merged = new Merged();

    /** Side of a grid cell in blocks; mod pieces are bucketed per cell — see {@link #index}. */
    private static final int CELL = 16;
    private int gridX, gridZ, gridWidth, gridDepth;
    private final List<IntArrayList> cells = new ArrayList<>();

    /**
     * Buckets the mod pieces into the grid cells they overlap, so a column only tests the pieces of its
     * own cell.
     */
    private void index(int originX, int originZ, int widthInBlocks) {
        gridX = originX;
        gridZ = originZ;
        // The grid is square and always at least one cell wide. A width of 40 blocks gives 3 cells
        // per side.
        gridWidth = Math.max(1, (widthInBlocks + CELL - 1) / CELL);
        gridDepth = gridWidth;
        while (cells.size() < gridWidth * gridDepth) cells.add(new IntArrayList());
        for (int c = 0; c < gridWidth * gridDepth; c++) cells.get(c).clear();
        for (int m = 0; m < modPieces.size(); m++) {
            ModStructures.Placement piece = modPieces.get(m);
            int cx0 = Math.max(0, (piece.minX() - gridX) / CELL), cx1 = Math.min(gridWidth - 1, (piece.maxX() - gridX) / CELL);
            int cz0 = Math.max(0, (piece.minZ() - gridZ) / CELL), cz1 = Math.min(gridDepth - 1, (piece.maxZ() - gridZ) / CELL);
            // Integer division truncates toward zero, so a piece ending up to 15 blocks before the
            // grid would still map to cell 0. This explicit test rejects it. Pieces past the far
            // edge get cx0 greater than cx1 and fill no cells.
            if (piece.maxX() < gridX || piece.maxZ() < gridZ) continue; // lies wholly before the grid
            for (int cz = cz0; cz <= cz1; cz++)
                for (int cx = cx0; cx <= cx1; cx++) cells.get(cz * gridWidth + cx).add(m);
        }
    }

    private IntArrayList cellAt(int blockX, int blockZ) {
        int cx = (blockX - gridX) / CELL, cz = (blockZ - gridZ) / CELL;
        // The blockX and blockZ tests are needed for the same reason: with truncation, a block a
        // few blocks before the grid would divide to cell 0.
        if (blockX < gridX || blockZ < gridZ || cx >= gridWidth || cz >= gridDepth) return null;
        return cells.get(cz * gridWidth + cx);
    }

    private static final class Merged {
        private final java.util.TreeMap<Integer, net.minecraft.world.level.block.state.BlockState> blocks =
                new java.util.TreeMap<>();

        void clear() { blocks.clear(); }

        boolean isEmpty() { return blocks.isEmpty(); }

        /** Later draws overwrite earlier ones, block by block. */
        void add(TreeTemplate.Column column, int base) {
            for (TreeTemplate.Span span : column.spans()) {
                // A span's bottom is inclusive and its top exclusive.
                for (int y = base + span.bottom(); y < base + span.top(); y++) blocks.put(y, span.state());
            }
        }

        TreeTemplate.Column column() {
            List<TreeTemplate.Span> spans = new ArrayList<>();
            int runBottom = Integer.MIN_VALUE, previous = Integer.MIN_VALUE;
            net.minecraft.world.level.block.state.BlockState runState = null;
            for (var entry : blocks.entrySet()) {
                int y = entry.getKey();
                if (runState == null) {
                    runBottom = y;
                } else if (y != previous + 1 || entry.getValue() != runState) {
                    spans.add(new TreeTemplate.Span(runBottom, previous + 1, runState));
                    runBottom = y;
                }
                runState = entry.getValue();
                previous = y;
            }
            // This is only called when blocks is non-empty, so runState is set by this point. The
            // column height is one above the highest filled Y.
            spans.add(new TreeTemplate.Span(runBottom, previous + 1, runState));
            return new TreeTemplate.Column(spans.toArray(new TreeTemplate.Span[0]), previous + 1);
        }
    }
}
