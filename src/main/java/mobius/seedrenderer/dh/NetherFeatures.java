/*
 * Decides, for one world column of the Nether, which decor carves into it and records that in a
 * reusable Cover. sample is the entry point: it clears the Cover, tries the bastion or fortress of
 * nearby complex sites, then basalt columns, fossils, fungi and fire by biome, or only trees when
 * no biome is known. Every choice comes from hash01 over the seed, a grid cell or structure site
 * and a per-feature salt, so each column of one feature reaches the same centre, template and
 * rotation on its own. load must run first, since sample returns false until it has. Complex sites
 * are solved once into a shared per-dimension map fronted by a per-thread memo, and atomic
 * counters feed summary.
 */
package mobius.seedrenderer.dh;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.sample.SeedColumnSampler;

/**
 * Carves the Nether's own decor into its open volume: nether fungi, basalt columns, nether fossil, fire,
 * bastions, and fortresses.
 */
public final class NetherFeatures {

    // Fungi sit on an 8-block grid, jittered up to 3 blocks each way.
    private static final int FUNGUS_GRID = 8;
    /**
     * With jitter 3 a fungus centre lands from 3 below to 3 above its cell corner, e.g. cell 2 on
     * x gives centres 13 to 19.
     */
    private static final int FUNGUS_JITTER = 3;
    /**
     * A cell has a fungus when its presence roll in [0, 1) is below this, so about half of the
     * cells do.
     */
    private static final double FUNGUS_CHANCE = 0.5;

    // Bastion captures are stamped from this fixed row.
    private static final int BASTION_Y = 33;

    // Basalt columns sit on a 6-block grid, jittered up to 2 blocks each way; a third of them are large.
    private static final int COLUMN_GRID = 6;
    /**
     * Jitter 2 moves a column centre from two below to two above its cell corner.
     */
    private static final int COLUMN_JITTER = 2;
    /**
     * Cells whose presence roll is at or above this get no column.
     */
    private static final double COLUMN_CHANCE = 0.85;
    /**
     * Large columns use one roll for both reach and height: a roll below 0.5 gives reach 2 and
     * heights 5 to 7, a roll of 0.5 or more gives reach 3 and heights 8 to 10.
     */
    private static final double COLUMN_LARGE_SHARE = 1.0 / 3.0;
    /**
     * Small columns rise 1 to 4 rows with reach 1, which covers the centre and its four
     * neighbours.
     */
    private static final int COLUMN_SMALL_MIN_HEIGHT = 1;
    private static final int COLUMN_SMALL_MAX_HEIGHT = 4;
    private static final int COLUMN_SMALL_REACH = 1;
    private static final int COLUMN_LARGE_MIN_HEIGHT = 5;
    private static final int COLUMN_LARGE_MAX_HEIGHT = 10;
    private static final int COLUMN_LARGE_MIN_REACH = 2;
    private static final int COLUMN_LARGE_MAX_REACH = 3;

    // Fire sits on the corner of an 8-block grid cell.
    private static final int FIRE_GRID = 8;
    /**
     * Fire cells whose roll is below this get a fire on their corner.
     */
    private static final double FIRE_CHANCE = 0.6;

    /** Fortresses weigh 2, bastions 3. */
    private static final int FORTRESS_WEIGHT = 2;
    private static final int BASTION_WEIGHT = 3;
    /** The weighted pick returns 0 for a fortress. */
    private static final int PICK_FORTRESS = 0;

    /**
     * Each salt gives one roll its own value for the same seed and cell, so the presence, variant,
     * rotation and offset rolls of one cell come out different; the first two also scale the cell
     * coordinates inside hash01.
     */
    private static final long SALT_FUNGUS_PRESENT = -7046029254386353131L;
    private static final long SALT_FUNGUS_VARIANT = -4417276706812531889L;
    private static final long SALT_FUNGUS_ROTATION = 1609587929392839161L;
    private static final long SALT_FUNGUS_X = 2870177450012600261L;
    private static final long SALT_FUNGUS_Z = -8796714831421723037L;
    private static final long SALT_FOSSIL_VARIANT = 2685821657736338717L;
    private static final long SALT_FOSSIL_ROTATION = -7046029288634856825L;
    private static final long SALT_BASTION_VARIANT = -2960836687051489901L;
    private static final long SALT_COLUMN_PRESENT = 5723192343730189457L;
    private static final long SALT_COLUMN_SIZE = 2129725606500045391L;
    private static final long SALT_COLUMN_HEIGHT = -4658895280553007687L;
    private static final long SALT_COLUMN_X = -7723592293110705685L;
    private static final long SALT_COLUMN_Z = 2685821657736338718L;
    private static final long SALT_FIRE_PRESENT = -6752110988234923001L;

    /**
     * Filled only by load, in variant order; an empty list makes its feature draw nothing.
     */
    private static final List<TreeTemplate> CRIMSON = new ArrayList<>();
    private static final List<TreeTemplate> WARPED = new ArrayList<>();
    private static final List<TreeTemplate> FOSSILS = new ArrayList<>();
    private static final List<TreeTemplate> BASTIONS = new ArrayList<>();

    /**
     * Written last in load and read without the lock by sample; being volatile, a thread that sees
     * true also sees the filled lists.
     */
    private static volatile boolean loaded;
    /**
     * Running totals since class load, never reset here; summary reads them one by one, so its
     * line is not a single snapshot.
     */
    private static final AtomicLong COLUMNS_PLACED = new AtomicLong();
    private static final AtomicLong FIRES_PLACED = new AtomicLong();
    private static final AtomicLong FUNGI_PLACED = new AtomicLong();
    private static final AtomicLong FOSSILS_PLACED = new AtomicLong();
    private static final AtomicLong BASTIONS_PLACED = new AtomicLong();
    private static final AtomicLong FORTRESS_SITES = new AtomicLong();
    private static final AtomicLong FORTRESS_COLUMNS = new AtomicLong();
    private static final AtomicLong FORTRESSES_SOLVED = new AtomicLong();

    // How far from a complex's centre its fortress pieces are looked for.
    private static final int FORTRESS_REACH = 131;

    /**
     * Only static members; no instances.
     */
    private NetherFeatures() {
    }

    /** Loads the capture templates once. Missing files leave empty lists: that feature draws nothing. */
    public static synchronized void load() {
        // A call after a completed load returns at once, so the lists are never filled twice.
        if (loaded) {
            return;
        }
        // Up to three variants each; a missing or unreadable one is skipped, leaving a shorter
        // list.
        for (int variant = 1; variant <= 3; variant++) {
            add(CRIMSON, read("crimson_tree_" + variant));
            add(WARPED, read("warped_tree_" + variant));
            add(FOSSILS, read("nether_fossil_" + variant));
        }
        for (String name : new String[] {
                "bastion_housing", "bastion_hoglinstables", "bastion_treasure", "bastion_bridge" }) {
            add(BASTIONS, read(name));
        }
        // The reach logged is the widest bastion template radius, 0 when none loaded.
        SeedRenderer.LOGGER.info("Seed Renderer loaded Nether captures: {} crimson, {} warped, {} fossils, {} bastions (reach {})",
                CRIMSON.size(), WARPED.size(), FOSSILS.size(), BASTIONS.size(), maxRadius(BASTIONS));
        // Set only after every list is filled, so sample cannot see a half-loaded list.
        loaded = true;
    }

    /** One line for the log: what the Nether decor carved, in sampled columns. */
    public static String summary() {
        // Seven counters in format order; fortress columns are reported against the number of
        // fortresses solved.
        return String.format("nether features: fungi %d, fossils %d, basalt %d, fire %d, bastion %d, fortress %d cols from %d solved",
                FUNGI_PLACED.get(), FOSSILS_PLACED.get(), COLUMNS_PLACED.get(), FIRES_PLACED.get(),
                BASTIONS_PLACED.get(), FORTRESS_COLUMNS.get(), FORTRESSES_SOLVED.get());
    }

    /**
     * Drops null, which read returns for a missing or unreadable capture.
     */
    private static void add(List<TreeTemplate> into, TreeTemplate template) {
        if (template != null) {
            into.add(template);
        }
    }

    /**
     * Reads a capture from the class path and returns null, after a warning, when it is absent or
     * fails to load.
     */
    private static TreeTemplate read(String name) {
        String path = "/assets/seedrenderer/nether/" + name + ".nbt";
        // try-with-resources closes the stream whether loading succeeds or throws.
        try (InputStream in = NetherFeatures.class.getResourceAsStream(path)) {
            if (in == null) {
                SeedRenderer.LOGGER.warn("Seed Renderer missing Nether capture {}", path);
                return null;
            }
            return TreeTemplate.load(name, in);
        } catch (Exception unreadable) {
            // Any exception, including one from TreeTemplate.load, becomes a warning and null
            // instead of stopping load.
            SeedRenderer.LOGGER.warn("Seed Renderer could not read Nether capture {}: {}", path, unreadable.toString());
            return null;
        }
    }

    /** What carved this column. */
    public enum Shape {NONE, BASALT_COLUMN, FIRE}

    /**
     * What one column draws: a captured template column, a simple shape, a fortress piece, or a tree
     * canopy.
     */
    public static final class Cover {
        /** A captured template column: fungus, fossil, bastion or tree. */
        public TreeTemplate.Column spans;
        /** The row the template column or shape starts on. */
        public int base;
        /**
         * Stays NONE unless a basalt column or fire sets it; template, fortress and canopy results
         * leave it so.
         */
        public Shape shape = Shape.NONE;
        /** The top row for shape columns and fortress pieces. */
        public int shapeTop;
        /** The fortress piece the column lands in, or null. */
        public NetherFortress.Placed fortress;
        /** A tree canopy drawn without a template, or null. */
        public TreeCover.Canopy canopy;

        /**
         * Resets every field so a reused Cover carries nothing from the previous column; sample
         * calls it first.
         */
        void clear() {
            spans = null;
            base = 0;
            shape = Shape.NONE;
            shapeTop = 0;
            fortress = null;
            canopy = null;
        }
    }

    /**
     * Trees for Nether columns without a known biome, sampled by the tree cover with the Nether floor as
     * its ground.
     */
    public static final class ReadTrees implements TreeCover.Ground {

        private final NetherGround ground;
        private final DimensionBiomes biomes;
        /**
         * One canopy per instance, refilled on each sample; a Cover given it shares this object,
         * so its contents change when the same ReadTrees samples again.
         */
        private final TreeCover.Canopy canopy = new TreeCover.Canopy();

        ReadTrees(NetherGround ground, DimensionBiomes biomes) {
            this.ground = ground;
            this.biomes = biomes;
        }

        @Override
        public int surfaceTopAt(int blockX, int blockZ) {
            // Integer.MIN_VALUE from the ground means no floor and is passed through unchanged.
            int floor = ground.floorAt(blockX, blockZ);
            /* trees stand on the row above the floor block */
            return floor == Integer.MIN_VALUE ? Integer.MIN_VALUE : floor + 1;
        }

        @Override
        public int waterTop() {
            // MIN_VALUE reports no water level to the tree cover.
            return Integer.MIN_VALUE;
        }

        @Override
        public TreeCover.Rule rulesAt(int blockX, int blockZ) {
            // Tree rules follow the biome read at the column itself.
            return BiomeTrees.ruleFor(biomes.at(blockX, blockZ));
        }

        /** Fills out with a template column or a canopy when a tree covers this column. */
        boolean sample(long seed, int worldX, int worldZ, Cover out) {
            // A false result from the tree cover means no tree reaches this column.
            if (!TreeCover.sample(seed, worldX, worldZ, 0, null, this, canopy)) {
                return false;
            }
            // A captured tree wins over a drawn canopy; its column is placed from the template
            // base.
            if (canopy.template != null) {
                out.spans = canopy.template;
                out.base = canopy.templateBase;
                return true;
            }
            // A canopy counts only with a species and a non-empty leaf range; otherwise nothing is
            // drawn.
            if (canopy.species != null && canopy.leafTop > canopy.leafBottom) {
                out.canopy = canopy;
                return true;
            }
            return false;
        }
    }

    /**
     * Whether this position carves. Bastions and fortresses come first, then basalt columns, fossils,
     * fungi and fire.
     */
    public static boolean sample(long seed, SeedColumnSampler sampler, NetherGround ground, NetherBiomes biome,
            int worldX, int worldZ, Cover out, boolean vegetationEnabled, boolean structuresEnabled,
            ReadTrees readTrees) {
        // Cleared even when nothing is drawn, so callers may read out after a false result.
        out.clear();
        // Before load, or with both kinds switched off, nothing is sampled.
        if (!loaded || (!vegetationEnabled && !structuresEnabled)) {
            return false;
        }
        /* the complex stands in any biome */
        if (structuresEnabled && sampleComplex(seed, sampler, ground, worldX, worldZ, out)) {
            return true;
        }
        /* without a biome only trees are drawn */
        if (biome == null) {
            // With structures on, the complex has already been tried above; fungi, basalt, fossils
            // and fire all need a biome.
            return vegetationEnabled && readTrees != null && readTrees.sample(seed, worldX, worldZ, out);
        }
        // Basalt columns only in the deltas; when one covers the position, the later checks are
        // skipped.
        if (vegetationEnabled && biome == NetherBiomes.BASALT_DELTAS
                && sampleBasaltColumn(seed, ground, worldX, worldZ, out)) {
            return true;
        }
        // Fossils count as structures and stand only in soul sand valleys.
        if (structuresEnabled && biome == NetherBiomes.SOUL_SAND_VALLEY
                && sampleFossil(seed, ground, worldX, worldZ, out)) {
            return true;
        }
        // sampleFungus itself returns false outside the crimson and warped forests.
        if (vegetationEnabled && sampleFungus(seed, ground, biome, worldX, worldZ, out)) {
            return true;
        }
        // Fire is the last resort and may fall in any known biome.
        return vegetationEnabled && sampleFire(seed, ground, worldX, worldZ, out);
    }

    /** Basalt columns of the deltas, at most one per grid cell. */
    private static boolean sampleBasaltColumn(long seed, NetherGround ground, int worldX, int worldZ, Cover out) {
        // Reach 5 is the widest column reach plus jitter; e.g. worldX 13 checks cells 1 to 3,
        // since floorDiv(8, 6) is 1 and floorDiv(18, 6) is 3.
        int reach = COLUMN_LARGE_MAX_REACH + COLUMN_JITTER;
        int minCellX = Math.floorDiv(worldX - reach, COLUMN_GRID);
        int maxCellX = Math.floorDiv(worldX + reach, COLUMN_GRID);
        int minCellZ = Math.floorDiv(worldZ - reach, COLUMN_GRID);
        int maxCellZ = Math.floorDiv(worldZ + reach, COLUMN_GRID);
        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                // Cells are tried in x then z order and the first column that covers the position
                // wins.
                if (hash01(seed, cellX, cellZ, SALT_COLUMN_PRESENT) >= COLUMN_CHANCE) {
                    continue;
                }
                boolean large = hash01(seed, cellX, cellZ, SALT_COLUMN_SIZE) < COLUMN_LARGE_SHARE;
                double roll = hash01(seed, cellX, cellZ, SALT_COLUMN_HEIGHT);
                int radius = large ? COLUMN_LARGE_MIN_REACH + (int) (roll * (COLUMN_LARGE_MAX_REACH - COLUMN_LARGE_MIN_REACH + 1))
                        : COLUMN_SMALL_REACH;
                int height = large ? COLUMN_LARGE_MIN_HEIGHT + (int) (roll * (COLUMN_LARGE_MAX_HEIGHT - COLUMN_LARGE_MIN_HEIGHT + 1))
                        : COLUMN_SMALL_MIN_HEIGHT + (int) (roll * (COLUMN_SMALL_MAX_HEIGHT - COLUMN_SMALL_MIN_HEIGHT + 1));
                int centreX = cellX * COLUMN_GRID + columnJitter(seed, cellX, cellZ, SALT_COLUMN_X);
                int centreZ = cellZ * COLUMN_GRID + columnJitter(seed, cellX, cellZ, SALT_COLUMN_Z);
                int dx = worldX - centreX;
                int dz = worldZ - centreZ;
                // A disc test on squared distance: reach 2 covers 13 columns, reach 1 covers 5.
                if (dx * dx + dz * dz <= radius * radius) {
                    // The floor is read at the centre, so every position of one basalt column
                    // shares the same base even on uneven ground.
                    int floor = ground.floorAt(centreX, centreZ);
                    // A centre without floor drops this candidate and the search goes on to the
                    // next cell.
                    if (floor != Integer.MIN_VALUE) {
                        out.shape = Shape.BASALT_COLUMN;
                        out.base = floor + 1;
                        out.shapeTop = floor + 1 + height;
                        COLUMNS_PLACED.incrementAndGet();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** A single fire block on the corner of a grid cell, one row above the floor. */
    private static boolean sampleFire(long seed, NetherGround ground, int worldX, int worldZ, Cover out) {
        // floorDiv keeps negative coordinates in the right cell, e.g. worldX -7 falls in cell -1.
        int cellX = Math.floorDiv(worldX, FIRE_GRID);
        int cellZ = Math.floorDiv(worldZ, FIRE_GRID);
        if (hash01(seed, cellX, cellZ, SALT_FIRE_PRESENT) >= FIRE_CHANCE) {
            return false;
        }
        // Only the cell's lowest corner holds fire: worldX -8 passes for cell -1, worldX -7 does
        // not.
        if (worldX != cellX * FIRE_GRID || worldZ != cellZ * FIRE_GRID) {
            return false;
        }
        int floor = ground.floorAt(worldX, worldZ);
        if (floor == Integer.MIN_VALUE) {
            return false;
        }
        out.shape = Shape.FIRE;
        out.base = floor + 1;
        // shapeTop is base plus one, the single fire row.
        out.shapeTop = floor + 2;
        FIRES_PLACED.incrementAndGet();
        return true;
    }

    /** Fungus of this biome's species, rotated, anchored at the 8-grid site with wander. */
    private static boolean sampleFungus(long seed, NetherGround ground, NetherBiomes biome, int worldX, int worldZ,
            Cover out) {
        // Only the two forest biomes have fungi; any other biome gets null and returns false.
        List<TreeTemplate> templates = biome == NetherBiomes.CRIMSON_FOREST ? CRIMSON
                : biome == NetherBiomes.WARPED_FOREST ? WARPED : null;
        if (templates == null || templates.isEmpty()) {
            return false;
        }
        // A centre can lie jitter plus template radius away, so cells that far on each side are
        // scanned.
        int reach = FUNGUS_JITTER + maxRadius(templates);
        int minCellX = Math.floorDiv(worldX - reach, FUNGUS_GRID);
        int maxCellX = Math.floorDiv(worldX + reach, FUNGUS_GRID);
        int minCellZ = Math.floorDiv(worldZ - reach, FUNGUS_GRID);
        int maxCellZ = Math.floorDiv(worldZ + reach, FUNGUS_GRID);
        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                if (hash01(seed, cellX, cellZ, SALT_FUNGUS_PRESENT) >= FUNGUS_CHANCE) {
                    continue;
                }
                int centreX = cellX * FUNGUS_GRID + jitter(seed, cellX, cellZ, SALT_FUNGUS_X);
                int centreZ = cellZ * FUNGUS_GRID + jitter(seed, cellX, cellZ, SALT_FUNGUS_Z);
                // hash01 stays below 1, so the index runs from 0 to size minus 1.
                TreeTemplate template = templates.get((int) (hash01(seed, cellX, cellZ, SALT_FUNGUS_VARIANT)
                        * templates.size()));
                // Rotation is one of 0 to 3.
                int rotation = (int) (hash01(seed, cellX, cellZ, SALT_FUNGUS_ROTATION) * 4);
                // Asks the template for the column at this offset from the centre; null or no
                // spans means this fungus misses the position.
                TreeTemplate.Column spans = template.columnAt(rotation, worldX - centreX, worldZ - centreZ);
                if (spans == null || spans.spans().length == 0) {
                    continue;
                }
                // Floor at the centre, so the whole fungus sits level on one base.
                int floor = ground.floorAt(centreX, centreZ);
                if (floor == Integer.MIN_VALUE) {
                    continue;
                }
                out.spans = spans;
                out.base = floor + 1;
                FUNGI_PLACED.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    /** A nether fossil at each structure site, with a hashed template and rotation. */
    private static boolean sampleFossil(long seed, NetherGround ground, int worldX, int worldZ, Cover out) {
        // With no fossil captures loaded none are drawn.
        if (FOSSILS.isEmpty()) {
            return false;
        }
        int reach = maxRadius(FOSSILS);
        // Reach in whole chunks plus one, e.g. reach 20 gives 2 chunks each side.
        int reachChunks = (reach >> 4) + 1;
        int spacing = Structures.Set.NETHER_FOSSIL.spacing;
        int chunkX = worldX >> 4;
        int chunkZ = worldZ >> 4;
        // Every region touching those chunks is scanned; each yields one candidate site.
        for (int regionX = Math.floorDiv(chunkX - reachChunks, spacing);
             regionX <= Math.floorDiv(chunkX + reachChunks, spacing); regionX++) {
            for (int regionZ = Math.floorDiv(chunkZ - reachChunks, spacing);
                 regionZ <= Math.floorDiv(chunkZ + reachChunks, spacing); regionZ++) {
                long site = Structures.siteInRegion(seed, Structures.Set.NETHER_FOSSIL, regionX, regionZ);
                int siteChunkX = Structures.chunkX(site);
                int siteChunkZ = Structures.chunkZ(site);
                // The site centre is the middle block of its chunk, chunk 3 giving 56.
                int centreX = (siteChunkX << 4) + 8;
                int centreZ = (siteChunkZ << 4) + 8;
                // A square test against the widest template; columnAt then decides the exact
                // footprint.
                if (Math.abs(worldX - centreX) > reach || Math.abs(worldZ - centreZ) > reach) {
                    continue;
                }
                // Variant and rotation are hashed by the site chunk, so all columns of one fossil
                // agree.
                TreeTemplate template = FOSSILS.get((int) (hash01(seed, siteChunkX, siteChunkZ, SALT_FOSSIL_VARIANT)
                        * FOSSILS.size()));
                int rotation = (int) (hash01(seed, siteChunkX, siteChunkZ, SALT_FOSSIL_ROTATION) * 4);
                TreeTemplate.Column spans = template.columnAt(rotation, worldX - centreX, worldZ - centreZ);
                if (spans == null || spans.spans().length == 0) {
                    continue;
                }
                int floor = ground.floorAt(centreX, centreZ);
                if (floor == Integer.MIN_VALUE) {
                    continue;
                }
                out.spans = spans;
                out.base = floor + 1;
                FOSSILS_PLACED.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    /**
     * A bastion or fortress from the nether complex sites around this column. Each site is solved once
     * and cached.
     */
    private static boolean sampleComplex(long seed, SeedColumnSampler sampler, NetherGround ground, int worldX,
            int worldZ, Cover out) {
        // Reach 131 gives 9 chunks each side unless a bastion template is wider.
        int reach = Math.max(maxRadius(BASTIONS), FORTRESS_REACH);
        int reachChunks = (reach >> 4) + 1;
        int spacing = Structures.Set.NETHER_COMPLEX.spacing;
        int chunkX = worldX >> 4;
        int chunkZ = worldZ >> 4;
        for (int regionX = Math.floorDiv(chunkX - reachChunks, spacing);
             regionX <= Math.floorDiv(chunkX + reachChunks, spacing); regionX++) {
            for (int regionZ = Math.floorDiv(chunkZ - reachChunks, spacing);
                 regionZ <= Math.floorDiv(chunkZ + reachChunks, spacing); regionZ++) {
                // Solved once per region and cached, see complexIn.
                Complex complex = complexIn(seed, sampler, ground, regionX, regionZ);
                if (complex.bastion) {
                    // A bastion site never yields fortress pieces; continue moves to the next site
                    // when the bastion misses.
                    if (!BASTIONS.isEmpty()
                            && Math.abs(worldX - complex.centreX) <= maxRadius(BASTIONS)
                            && Math.abs(worldZ - complex.centreZ) <= maxRadius(BASTIONS)
                            && placeBastion(seed, complex.siteChunkX, complex.siteChunkZ,
                                    complex.centreX, complex.centreZ, worldX, worldZ, out)) {
                        return true;
                    }
                    continue;
                }
                // layout comes from NetherFortress.solve for each site where the bastion lost.
                NetherFortress.Placed piece = complex.layout.pieceAt(worldX, worldZ);
                if (piece != null) {
                    out.fortress = piece;
                    // A fortress piece spans from its own bottom to its own top rather than from
                    // the floor.
                    out.base = NetherFortressShapes.bottomOf(piece);
                    out.shapeTop = NetherFortressShapes.topOf(piece);
                    FORTRESS_COLUMNS.incrementAndGet();
                    return true;
                }
            }
        }
        return false;
    }

    /** One solved complex site: its centre, which structure won, and the fortress layout when it did. */
    private static final class Complex {
        /**
         * All fields are final and set in the constructor, so threads reading a Complex from the
         * shared map see them fully set.
         */
        final int siteChunkX;
        final int siteChunkZ;
        final int centreX;
        final int centreZ;
        final boolean bastion;
        /**
         * Null for a bastion site.
         */
        final NetherFortress.Layout layout;

        Complex(int siteChunkX, int siteChunkZ, boolean bastion, NetherFortress.Layout layout) {
            this.siteChunkX = siteChunkX;
            this.siteChunkZ = siteChunkZ;
            // The centre is the middle block of the site chunk.
            this.centreX = (siteChunkX << 4) + 8;
            this.centreZ = (siteChunkZ << 4) + 8;
            this.bastion = bastion;
            this.layout = layout;
        }
    }

    /** A dimension's solved complex sites, shared across threads. */
    public static final class Complexes {

        /**
         * Keyed by packed region coordinates; two threads may solve one key at once, and the later
         * put replaces the earlier.
         */
        private final ConcurrentHashMap<Long, Complex> solved = new ConcurrentHashMap<>();
    }

    /**
     * A small per-thread cache of recently used complex sites, reset whenever the shared map it belongs
     * to changes.
     */
    private static final class ComplexMemo {

        /**
         * Four slots, each picked by the low two bits of the folded key, so two sites meeting in
         * one slot evict each other.
         */
        private final long[] keys = new long[4];
        private final Complex[] values = new Complex[4];
        private Complexes owner;

        Complex get(Complexes complexes, long key) {
            // A memo filled for another dimension's map is ignored.
            if (owner != complexes) {
                return null;
            }
            for (int i = 0; i < keys.length; i++) {
                // The null check stops a stale key left by a reset from matching.
                if (keys[i] == key && values[i] != null) {
                    return values[i];
                }
            }
            return null;
        }

        void put(Complexes complexes, long key, Complex value) {
            if (owner != complexes) {
                // Values are cleared but keys kept; the null check in get covers that.
                Arrays.fill(values, null);
                owner = complexes;
            }
            // Example: region (1, 2) packs to 0x100000002, folds to 3 and lands in slot 3.
            int slot = (int) (key ^ (key >>> 32)) & 3;
            keys[slot] = key;
            values[slot] = value;
        }
    }

    /**
     * Each thread gets its own memo, so it needs no locking.
     */
    private static final ThreadLocal<ComplexMemo> MEMOS = ThreadLocal.withInitial(ComplexMemo::new);

    /** Beyond this the map resets, so it cannot grow without bound. */
    private static final int COMPLEX_CACHE_LIMIT = 256;

    private static Complex complexIn(long seed, SeedColumnSampler sampler, NetherGround ground, int regionX,
            int regionZ) {
        // regionZ is masked so a negative value does not sign-extend over regionX; region (-1, 2)
        // gives a high word of all ones and a low word of 2.
        long key = ((long) regionX << 32) ^ (regionZ & 0xFFFFFFFFL);
        Complexes complexes = ground.complexes();
        ComplexMemo memo = MEMOS.get();
        // Lookup order: per-thread memo, then the shared map, then solving.
        Complex memoed = memo.get(complexes, key);
        if (memoed != null) {
            return memoed;
        }
        Complex shared = complexes.solved.get(key);
        if (shared == null) {
            long site = Structures.siteInRegion(seed, Structures.Set.NETHER_COMPLEX, regionX, regionZ);
            int siteChunkX = Structures.chunkX(site);
            int siteChunkZ = Structures.chunkZ(site);
            // The biome is read at the site centre, chunk times 16 plus 8.
            boolean bastion = bastionWins(seed, sampler, siteChunkX, siteChunkZ,
                    (siteChunkX << 4) + 8, (siteChunkZ << 4) + 8);
            shared = new Complex(siteChunkX, siteChunkZ, bastion,
                    bastion ? null : NetherFortress.solve(seed, siteChunkX, siteChunkZ));
            if (!bastion) {
                FORTRESSES_SOLVED.incrementAndGet();
            }
            // When the map holds more than 256 sites it is emptied before the new one goes in, so
            // in single-threaded use it peaks at 257.
            if (complexes.solved.size() > COMPLEX_CACHE_LIMIT) {
                complexes.solved.clear();
            }
            complexes.solved.put(key, shared);
        }
        // Every lookup that reaches here refreshes the memo, whether the value was found or
        // solved.
        memo.put(complexes, key, shared);
        return shared;
    }

    /** Draws this column of the site's bastion template, rotated and based at {@link #BASTION_Y}. */
    private static boolean placeBastion(long seed, int siteChunkX, int siteChunkZ, int centreX, int centreZ,
            int worldX, int worldZ, Cover out) {
        // Template chosen by the site hash, so all columns of one bastion agree.
        TreeTemplate template = BASTIONS.get((int) (hash01(seed, siteChunkX, siteChunkZ, SALT_BASTION_VARIANT)
                * BASTIONS.size()));
        // Rotation comes from Structures.rotationAt, not from hash01.
        int rotation = Structures.rotationAt(seed, siteChunkX, siteChunkZ);
        TreeTemplate.Column spans = template.columnAt(rotation, worldX - centreX, worldZ - centreZ);
        if (spans == null || spans.spans().length == 0) {
            return false;
        }
        out.spans = spans;
        // Bastions sit at the fixed row, not on the floor.
        out.base = BASTION_Y;
        BASTIONS_PLACED.incrementAndGet();
        return true;
    }

    /**
     * Whether a bastion rather than a fortress stands at a site. A site centred in the basalt deltas always
     * gets a fortress.
     */
    private static boolean bastionWins(long seed, SeedColumnSampler sampler, int siteChunkX, int siteChunkZ,
            int centreX, int centreZ) {
        // The pick is made before the biome check, but a deltas centre overrides it.
        int pick = Structures.weightedPick(seed, siteChunkX, siteChunkZ, FORTRESS_WEIGHT, BASTION_WEIGHT);
        if (NetherBiomes.at(sampler, centreX, centreZ) == NetherBiomes.BASALT_DELTAS) {
            // Both fortress outcomes count a fortress site.
            FORTRESS_SITES.incrementAndGet();
            return false;
        }
        if (pick == PICK_FORTRESS) {
            FORTRESS_SITES.incrementAndGet();
            return false;
        }
        return true;
    }

    /**
     * Returns 0 for an empty list.
     */
    private static int maxRadius(List<TreeTemplate> templates) {
        int max = 0;
        for (TreeTemplate template : templates) {
            max = Math.max(max, template.maxRadius());
        }
        return max;
    }

    private static int columnJitter(long seed, int cellX, int cellZ, long salt) {
        // Yields -2 to 2: five equal bands of the roll, shifted down by 2.
        return (int) (hash01(seed, cellX, cellZ, salt) * (2 * COLUMN_JITTER + 1)) - COLUMN_JITTER;
    }

    private static int jitter(long seed, int cellX, int cellZ, long salt) {
        // Yields -3 to 3: seven equal bands of the roll, shifted down by 3.
        return (int) (hash01(seed, cellX, cellZ, salt) * (2 * FUNGUS_JITTER + 1)) - FUNGUS_JITTER;
    }

    /** A uniform value in [0, 1) for a seed, a cell and a salt. */
    private static double hash01(long seed, int cellX, int cellZ, long salt) {
        // Seed and salt, then each cell coordinate times a salt constant, are folded together
        // before two multiply and shift rounds spread the bits.
        long h = seed ^ salt;
        h ^= cellX * SALT_FUNGUS_PRESENT;
        h ^= cellZ * SALT_FUNGUS_VARIANT;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits times 2 to the -53 give a double in [0, 1); the largest is just under 1.
        return (h >>> 11) * (1.0 / (1L << 53));
    }
}
