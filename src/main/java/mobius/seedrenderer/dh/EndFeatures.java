package mobius.seedrenderer.dh;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.sample.SeedColumnSampler;

/**
 * End features sampled per column from captured templates: chorus plants
 * on a jittered grid over the highlands, end gateways, and end cities at
 * the end-city structure sites. A hit points a {@link Cover} at the
 * template's column and the y its spans start from.
 */
public final class EndFeatures
{
    // --- chorus grid ---

    /** Chorus scatter grid cell size, blocks. */
    private static final int CHORUS_GRID = 8;
    /** ±3 jitter of a plant within its cell. */
    private static final int CHORUS_JITTER = 3;
    /** Chance a cell grows a plant at all. */
    private static final double CHORUS_CHANCE = 0.5;

    // --- gateways ---

    /** Chance a highland chunk carries a gateway. */
    private static final double GATEWAY_CHANCE = 0.0014285714285714286;
    /** Lowest lift of a gateway above the ground. */
    private static final int GATEWAY_MIN_LIFT = 3;
    /** Highest lift (inclusive). */
    private static final int GATEWAY_MAX_LIFT = 9;

    /** Lowest base a city is placed on. */
    private static final int CITY_MIN_Y = 60;
    /** Distance from the anchor to the far corners probed for a city's base. */
    private static final int CITY_PROBE_SPAN = 5;
    /** Offset of a city's anchor within its chunk. */
    private static final int CITY_ANCHOR_IN_CHUNK = 7;

    // --- hash salts ---

    private static final long SALT_CHORUS_PRESENT = -7046029254386353131L;
    private static final long SALT_CHORUS_VARIANT = -4417276706812531889L;
    private static final long SALT_CHORUS_ROTATION = 1609587929392839161L;
    private static final long SALT_CHORUS_X = 2870177450012600261L;
    private static final long SALT_CHORUS_Z = -8796714831421723037L;
    private static final long SALT_GATEWAY = -2960836687051489901L;
    private static final long SALT_GATEWAY_LIFT = -6884282663029611473L;
    private static final long SALT_CITY_VARIANT = 2685821657736338717L;

    private static final List<TreeTemplate> CHORUS = new ArrayList<>();
    private static final List<TreeTemplate> CITIES = new ArrayList<>();
    private static TreeTemplate gateway;
    private static volatile boolean loaded;

    // Counters for the summary line.
    private static final AtomicLong COLUMNS = new AtomicLong();
    private static final AtomicLong HIGHLAND_COLUMNS = new AtomicLong();
    private static final AtomicLong CHORUS_PLACED = new AtomicLong();
    private static final AtomicLong GATEWAYS_PLACED = new AtomicLong();
    private static final AtomicLong CITIES_NEAR = new AtomicLong();
    private static final AtomicLong CITIES_REJECTED = new AtomicLong();
    private static final AtomicLong CITIES_PLACED = new AtomicLong();

    /** Base of a site that holds no city. */
    private static final int NO_CITY = Integer.MIN_VALUE;

    private EndFeatures()
    {
    }

    /**
     * Read the End captures once. A capture missing from the jar simply
     * removes its feature.
     */
    public static synchronized void load()
    {
        // Later calls return at once, so the lists are filled only once and do not grow while
        // samplers read them.
        if (loaded)
        {
            return;
        }
        // Captures chorus1 to chorus5. A missing one is skipped, which shifts the indices the
        // variant hash picks from.
        for (int i = 1; i <= 5; i++)
        {
            TreeTemplate template = read("chorus" + i);
            if (template != null)
            {
                CHORUS.add(template);
            }
        }
        // List order matters: the city variant hash indexes into it.
        for (String name : new String[]{"end_city_small", "end_city_mid"})
        {
            TreeTemplate template = read(name);
            if (template != null)
            {
                CITIES.add(template);
            }
        }
        // Null when the capture is missing or unreadable; sampleGateway then never places one.
        gateway = read("end_gateway");
        SeedRenderer.LOGGER.info("Seed Renderer loaded End captures: {} chorus (reach {}), {} cities (reach {}), gateway {}",
                CHORUS.size(), maxRadius(CHORUS), CITIES.size(), maxRadius(CITIES),
                gateway != null ? "yes" : "missing");
        // Set only after every list and the gateway are filled. Being volatile, a sampler that
        // reads true without taking the lock also sees them complete.
        loaded = true;
    }

    /** One-line summary of the sampling counters. */
    public static String summary()
    {
        return String.format("end features: %d cols, %d highlands, chorus %d, gateway %d, city %d placed of %d near (%d failed biome or y%d)",
                COLUMNS.get(), HIGHLAND_COLUMNS.get(), CHORUS_PLACED.get(), GATEWAYS_PLACED.get(),
                CITIES_PLACED.get(), CITIES_NEAR.get(), CITIES_REJECTED.get(), CITY_MIN_Y);
    }

    private static TreeTemplate read(String name)
    {
        String path = "/assets/seedrenderer/end/" + name + ".nbt";
        // A missing resource gives a null stream, which try-with-resources accepts without
        // closing.
        try (InputStream in = EndFeatures.class.getResourceAsStream(path))
        {
            if (in == null)
            {
                SeedRenderer.LOGGER.warn("Seed Renderer missing End capture {}", path);
                return null;
            }
            // Any failure while parsing is caught below, logged, and treated like a missing
            // capture.
            return TreeTemplate.load(name, in);
        }
        catch (Exception unreadable)
        {
            SeedRenderer.LOGGER.warn("Seed Renderer could not read End capture {}: {}", path, unreadable.toString());
            return null;
        }
    }

    /** The result of a sample, filled in place. */
    public static final class Cover
    {
        /** The footprint column, or null for a miss. */
        public TreeTemplate.Column spans;
        /** The y the column's spans start from. */
        public int base;
        /** Canopy data; the End features leave it empty. */
        public TreeCover.Canopy canopy;

        void clear()
        {
            spans = null;
            base = 0;
            canopy = null;
        }
    }

    /**
     * The End feature covering this column, if any, written into
     * {@code out}.
     *
     * @return true when a city, gateway or chorus plant covers the column
     */
    public static boolean sample(long seed, SeedColumnSampler sampler, EndGround ground,
                                 int worldX, int worldZ, Cover out, boolean vegetationEnabled, boolean structuresEnabled)
    {
        // Cleared first so that every false return leaves a miss in out, whatever an earlier call
        // wrote.
        out.clear();
        // Returning before the counters means disabled or unloaded calls are not counted as
        // columns.
        if (!loaded || !(vegetationEnabled || structuresEnabled))
        {
            return false;
        }
        // Priority is city, then gateway, then chorus. The first hit returns, so a city footprint
        // hides any gateway or plant in the same column.
        COLUMNS.incrementAndGet();

        // Cities are checked regardless of this column's biome.
        if (structuresEnabled && sampleCity(seed, sampler, ground, worldX, worldZ, out))
        {
            return true;
        }
        // Gateways and chorus only grow in the highlands.
        if (EndBiomes.at(sampler, worldX, worldZ) != EndBiomes.HIGHLANDS)
        {
            return false;
        }
        // Counted even when only structures are enabled.
        HIGHLAND_COLUMNS.incrementAndGet();
        if (structuresEnabled && sampleGateway(seed, ground, worldX, worldZ, out))
        {
            return true;
        }
        return vegetationEnabled && sampleChorus(seed, ground, worldX, worldZ, out);
    }

    /**
     * The city covering a column with no ground under it, if any; only
     * cities reach out over the void.
     */
    public static boolean sampleOverVoid(long seed, SeedColumnSampler sampler, EndGround ground,
                                         int worldX, int worldZ, Cover out, boolean structuresEnabled)
    {
        out.clear();
        if (!loaded || !structuresEnabled)
        {
            return false;
        }
        // Only cities are sampled here; the biome test and the column counters of sample are
        // skipped.
        return sampleCity(seed, sampler, ground, worldX, worldZ, out);
    }

    /**
     * Whether a valid city's footprint may reach the block region
     * [{@code originX}, {@code originX + spanBlocks}) ×
     * [{@code originZ}, {@code originZ + spanBlocks}).
     */
    public static boolean cityReaches(long seed, SeedColumnSampler sampler, EndGround ground,
                                      int originX, int originZ, int spanBlocks)
    {
        if (!loaded || CITIES.isEmpty())
        {
            return false;
        }
        // Reach is in blocks. The region is widened by it on each side, then turned into chunks
        // (>>4 floors negatives too) and then into placement regions.
        int reach = maxRadius(CITIES);
        int spacing = Structures.Set.END_CITY.spacing;
        for (int rx = Math.floorDiv((originX - reach) >> 4, spacing); rx <= Math.floorDiv(((originX + spanBlocks + reach) >> 4), spacing); rx++)
        {
            for (int rz = Math.floorDiv((originZ - reach) >> 4, spacing); rz <= Math.floorDiv(((originZ + spanBlocks + reach) >> 4), spacing); rz++)
            {
                long site = Structures.siteInRegion(seed, Structures.Set.END_CITY, rx, rz);
                int anchorX = (Structures.chunkX(site) << 4) + CITY_ANCHOR_IN_CHUNK;
                int anchorZ = (Structures.chunkZ(site) << 4) + CITY_ANCHOR_IN_CHUNK;
                // Cheap test of the anchor ± reach square against the half-open region, done
                // before solving the site, which needs ground samples.
                if (anchorX + reach < originX || anchorX - reach >= originX + spanBlocks
                        || anchorZ + reach < originZ || anchorZ - reach >= originZ + spanBlocks)
                {
                    continue;
                }
                // Solved once per site through the ground's Cities cache, so later tiles reuse the
                // result.
                if (ground.cities().at(seed, sampler, ground, site).base() != NO_CITY)
                {
                    return true;
                }
            }
        }
        return false;
    }

    // --- end cities ---

    /** Cache of solved city sites, cleared whole once it holds {@link #LIMIT} entries. */
    public static final class Cities {
        private static final int LIMIT = 16384;
        private final ConcurrentHashMap<Long, City> solved = new ConcurrentHashMap<>();

        City at(long seed, SeedColumnSampler sampler, EndGround ground, long site)
        {
            City city = solved.get(site);
            if (city == null)
            {
                // Two threads may solve the same site at once. putIfAbsent keeps the first stored
                // value, and each caller returns the city it solved.
                city = solveCity(seed, sampler, ground, site);
                // Size is checked before inserting, so concurrent callers can push it slightly
                // past LIMIT before the next clear. A cleared site is simply solved again on its
                // next use.
                if (solved.size() >= LIMIT)
                {
                    solved.clear();
                }
                solved.putIfAbsent(site, city);
            }
            return city;
        }
    }

    /** A solved city site: its floor, its rotation, and its template. */
    private record City(int base, int rotation, TreeTemplate template)
    {
    }

    /**
     * Shared result for every rejected site. Callers test its base against NO_CITY; its template
     * is null, so it is never drawn.
     */
    private static final City NO_CITY_SITE = new City(NO_CITY, 0, null);

    /**
     * Solves a city site: whether its chunk carries a city, whether the
     * anchor lies in the highlands or midlands, and whether the lowest
     * probed corner is at least {@value #CITY_MIN_Y}; then picks the
     * template.
     */
    private static City solveCity(long seed, SeedColumnSampler sampler, EndGround ground, long site)
    {
        int cx = Structures.chunkX(site);
        int cz = Structures.chunkZ(site);
        // Anchor is block 7 of the chunk on both axes. cityReaches and sampleCity use the same
        // offset and must agree.
        int worldX = (cx << 4) + CITY_ANCHOR_IN_CHUNK;
        int worldZ = (cz << 4) + CITY_ANCHOR_IN_CHUNK;
        // Cheapest test first: the biome and ground probes only run for sites that carry a city.
        if (!Structures.carriesStructure(seed, Structures.Set.END_CITY, cx, cz))
        {
            return NO_CITY_SITE;
        }
        EndBiomes biome = EndBiomes.at(sampler, worldX, worldZ);
        if (biome != EndBiomes.HIGHLANDS && biome != EndBiomes.MIDLANDS)
        {
            return NO_CITY_SITE;
        }
        int rotation = Structures.rotationAt(seed, cx, cz);
        // A corner over the void gives EndGround.VOID, Integer.MIN_VALUE. That is below
        // CITY_MIN_Y, so the next test rejects such sites.
        int base = lowestCorner(ground, worldX, worldZ, rotation);
        if (base < CITY_MIN_Y)
        {
            return NO_CITY_SITE;
        }
        // hash01 is below 1, so the index stays in [0, size). Both callers check that CITIES is
        // non-empty before reaching here.
        TreeTemplate template = CITIES.get((int) (hash01(seed, cx, cz, SALT_CITY_VARIANT) * CITIES.size()));
        return new City(base, rotation, template);
    }

    private static boolean sampleCity(long seed, SeedColumnSampler sampler, EndGround ground,
                                      int worldX, int worldZ, Cover out)
    {
        if (CITIES.isEmpty())
        {
            return false;
        }
        int reach = maxRadius(CITIES);
        // Reach in whole chunks, plus one for the anchor's and the column's offsets within their
        // chunks. For example, reach 40 gives 40>>4 = 2, so 3 chunks each way.
        int reachChunks = (reach >> 4) + 1;
        int spacing = Structures.Set.END_CITY.spacing;
        int chunkX = worldX >> 4;
        int chunkZ = worldZ >> 4;
        for (int rx = Math.floorDiv(chunkX - reachChunks, spacing); rx <= Math.floorDiv(chunkX + reachChunks, spacing); rx++)
        {
            for (int rz = Math.floorDiv(chunkZ - reachChunks, spacing); rz <= Math.floorDiv(chunkZ + reachChunks, spacing); rz++)
            {
                long site = Structures.siteInRegion(seed, Structures.Set.END_CITY, rx, rz);
                int anchorX = (Structures.chunkX(site) << 4) + CITY_ANCHOR_IN_CHUNK;
                int anchorZ = (Structures.chunkZ(site) << 4) + CITY_ANCHOR_IN_CHUNK;
                // Only sites whose footprint reach covers this column.
                if (Math.abs(worldX - anchorX) > reach || Math.abs(worldZ - anchorZ) > reach)
                {
                    continue;
                }
                // Counted once per column and nearby site, so one site adds to it many times.
                CITIES_NEAR.incrementAndGet();
                City city = ground.cities().at(seed, sampler, ground, site);
                if (city.base() == NO_CITY)
                {
                    CITIES_REJECTED.incrementAndGet();
                    continue;
                }
                // Offsets are taken from the anchor. The first site in scan order that has spans
                // at this column wins.
                TreeTemplate.Column column = city.template().columnAt(city.rotation(), worldX - anchorX, worldZ - anchorZ);
                if (column == null || column.spans().length == 0)
                {
                    continue;
                }
                out.spans = column;
                // Spans start one block above the lowest probed corner. The city therefore sits on
                // that corner's ground, not on this column's own ground.
                out.base = city.base() + 1;
                CITIES_PLACED.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    /**
     * The lowest ground under the four corners of the square probed from
     * the anchor in the direction of the city's rotation, or
     * {@link EndGround#VOID} if any corner is over the void.
     */
    private static int lowestCorner(EndGround ground, int worldX, int worldZ, int rotation)
    {
        // Probe direction by rotation: 0 gives (+5,+5), 1 (-5,+5), 2 (-5,-5), 3 (+5,-5). The
        // corners are the anchor, anchor+dx, anchor+dz and anchor+dx+dz.
        int dx = rotation == 1 || rotation == 2 ? -CITY_PROBE_SPAN : CITY_PROBE_SPAN;
        int dz = rotation == 2 || rotation == 3 ? -CITY_PROBE_SPAN : CITY_PROBE_SPAN;
        // All four corners are always probed or VOID is returned, so MAX_VALUE is never returned.
        int lowest = Integer.MAX_VALUE;
        for (int cornerX = 0; cornerX <= 1; cornerX++)
        {
            for (int cornerZ = 0; cornerZ <= 1; cornerZ++)
            {
                int surface = ground.surfaceAt(worldX + cornerX * dx, worldZ + cornerZ * dz);
                if (surface == EndGround.VOID)
                {
                    return EndGround.VOID;
                }
                lowest = Math.min(lowest, surface);
            }
        }
        return lowest;
    }

    // --- chorus plants ---

    private static boolean sampleChorus(long seed, EndGround ground, int worldX, int worldZ, Cover out)
    {
        if (CHORUS.isEmpty())
        {
            return false;
        }
        // Jitter widens the scan because an anchor can sit up to 3 blocks from its cell's corner,
        // so cells that far out can still cover this column.
        int reach = CHORUS_JITTER + maxRadius(CHORUS);
        int minCx = Math.floorDiv(worldX - reach, CHORUS_GRID);
        int maxCx = Math.floorDiv(worldX + reach, CHORUS_GRID);
        int minCz = Math.floorDiv(worldZ - reach, CHORUS_GRID);
        int maxCz = Math.floorDiv(worldZ + reach, CHORUS_GRID);
        for (int cx = minCx; cx <= maxCx; cx++)
        {
            for (int cz = minCz; cz <= maxCz; cz++)
            {
                // About half the cells hold a plant. A given cell always answers the same way,
                // since hash01 is stateless.
                if (hash01(seed, cx, cz, SALT_CHORUS_PRESENT) >= CHORUS_CHANCE)
                {
                    continue;
                }
                // The anchor lies within ±3 of the cell's corner block. For example, cx = -2 gives
                // -16 plus -3..3, so -19 to -13.
                int anchorX = cx * CHORUS_GRID + jitter(seed, cx, cz, SALT_CHORUS_X);
                int anchorZ = cz * CHORUS_GRID + jitter(seed, cx, cz, SALT_CHORUS_Z);
                // Variant and rotation use their own salts, so they vary apart from presence and
                // jitter.
                TreeTemplate template = CHORUS.get((int) (hash01(seed, cx, cz, SALT_CHORUS_VARIANT) * CHORUS.size()));
                int rotation = (int) (hash01(seed, cx, cz, SALT_CHORUS_ROTATION) * 4);
                TreeTemplate.Column column = template.columnAt(rotation, worldX - anchorX, worldZ - anchorZ);
                // Overlapping plants resolve by scan order: the lowest cx, then the lowest cz,
                // with spans here wins.
                if (column == null || column.spans().length == 0)
                {
                    continue;
                }
                // The whole plant stands on the ground at its anchor.
                int anchorSurface = ground.surfaceAt(anchorX, anchorZ);
                if (anchorSurface == EndGround.VOID)
                {
                    // A plant whose anchor is over the void is skipped, even where parts of it
                    // would stand over land.
                    continue;
                }
                out.spans = column;
                out.base = anchorSurface + 1;
                CHORUS_PLACED.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    // --- gateways ---

    private static boolean sampleGateway(long seed, EndGround ground, int worldX, int worldZ, Cover out)
    {
        if (gateway == null)
        {
            return false;
        }
        int chunkX = worldX >> 4;
        int chunkZ = worldZ >> 4;
        // Decided per chunk, about one highland chunk in 700. Every column of the chunk gets the
        // same answer.
        if (hash01(seed, chunkX, chunkZ, SALT_GATEWAY) >= GATEWAY_CHANCE)
        {
            return false;
        }

        // Anchor is block 8 of the chunk. Only the column's own chunk is tested, so the offsets
        // passed to columnAt run from -8 to 7.
        int anchorX = (chunkX << 4) + 8;
        int anchorZ = (chunkZ << 4) + 8;
        // Gateways are never rotated.
        TreeTemplate.Column column = gateway.columnAt(0, worldX - anchorX, worldZ - anchorZ);
        if (column == null || column.spans().length == 0)
        {
            return false;
        }
        // The gateway is lifted above the ground at its chunk's centre.
        int base = ground.surfaceAt(anchorX, anchorZ);
        if (base == EndGround.VOID)
        {
            return false;
        }

        // hash01 is below 1, so the added term is 0 to 6 and the lift is 3 to 9 inclusive.
        int lift = GATEWAY_MIN_LIFT + (int) (hash01(seed, chunkX, chunkZ, SALT_GATEWAY_LIFT) * (GATEWAY_MAX_LIFT - GATEWAY_MIN_LIFT + 1));
        out.spans = column;
        // For example, ground 64 and lift 5 give spans starting at 70.
        out.base = base + 1 + lift;
        GATEWAYS_PLACED.incrementAndGet();
        return true;
    }

    /** Horizontal reach of the chorus scatter relative to its grid cell. */
    public static int maxChorusRadius()
    {
        // Must match the reach used in sampleChorus.
        return CHORUS_JITTER + maxRadius(CHORUS);
    }

    /** The largest reach of any of the templates. */
    private static int maxRadius(List<TreeTemplate> templates)
    {
        // An empty list gives 0.
        int max = 0;
        for (TreeTemplate template : templates)
        {
            max = Math.max(max, template.maxRadius());
        }
        return max;
    }

    private static int jitter(long seed, int cx, int cz, long salt)
    {
        // hash times 7 truncates to 0..6; subtracting 3 gives -3..3.
        return (int) (hash01(seed, cx, cz, salt) * (2 * CHORUS_JITTER + 1)) - CHORUS_JITTER;
    }

    /** Stateless [0,1) hash of (seed, cell, salt). */
    private static double hash01(long seed, int x, int z, long salt)
    {
        // The same seed, cell and salt always give the same value, so results do not depend on
        // thread or call order.
        long h = seed ^ salt;
        // The int coordinates are widened to long before multiplying. SALT_CHORUS_PRESENT and
        // SALT_CHORUS_VARIANT double as the x and z multipliers, so changing either moves every
        // hashed feature.
        h ^= x * SALT_CHORUS_PRESENT;
        h ^= z * SALT_CHORUS_VARIANT;
        // MurmurHash3's 64-bit finaliser steps, which spread every input bit over the whole word.
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits fit a double's mantissa exactly, so the result lies in [0, 1) and 1.0 is
        // never returned.
        return (h >>> 11) * 0x1.0p-53;
    }
}
