package mobius.seedrenderer.dh;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Where the land-generating structures stand, computed from the world seed rather than seen.
 *
 * <p>Each site is derived from a grid region, a salt and, for some sets, a one-in-N chance; the
 * biome test and the shapes drawn at a site are looked up here as well.
 */
public final class Structures {

    private Structures() { }

    /** Multipliers that mix a region's coordinates into the placement seed. */
    private static final long X_MUL = 341873128712L;
    private static final long Z_MUL = 132897987541L;

    /** The generator draws from a 48-bit linear congruential generator. */
    private static final long LCG_MUL = 0x5DEECE66DL;
    private static final long LCG_ADD = 11L;
    private static final long LCG_MASK = (1L << 48) - 1;

    private enum Spread {
        LINEAR, TRIANGULAR
    }

    /** The structure sets with their grid spacing, separation, salt, spread and frequency. */
    public enum Set {
        VILLAGE(34, 8, 10387312, Spread.LINEAR, 1.0f),
        DESERT_PYRAMID(32, 8, 14357617, Spread.LINEAR, 1.0f),
        JUNGLE_TEMPLE(32, 8, 14357619, Spread.LINEAR, 1.0f),
        SWAMP_HUT(32, 8, 14357620, Spread.LINEAR, 1.0f),
        IGLOO(32, 8, 14357618, Spread.LINEAR, 1.0f),
        WOODLAND_MANSION(80, 20, 10387319, Spread.TRIANGULAR, 1.0f),
        OCEAN_MONUMENT(32, 5, 10387313, Spread.TRIANGULAR, 1.0f),
        PILLAGER_OUTPOST(32, 8, 165745296, Spread.LINEAR, 0.2f),
        END_CITY(20, 11, 10387313, Spread.TRIANGULAR, 1.0f),
        NETHER_COMPLEX(27, 4, 30084232, Spread.LINEAR, 1.0f),
        /**
         * A range of 2 minus 1 leaves every fossil site on its region's first chunk.
         */
        NETHER_FOSSIL(2, 1, 14357921, Spread.LINEAR, 1.0f);

        final int spacing;
        final int separation;
        final int salt;
        final Spread spread;
        /** Chance that a site which fits its region goes ahead. */
        final float frequency;

        Set(int spacing, int separation, int salt, Spread spread, float frequency) {
            this.spacing = spacing;
            this.separation = separation;
            this.salt = salt;
            this.spread = spread;
            this.frequency = frequency;
        }

        /** How far inside its region each site may stand, in chunks. */
        int range() {
            return spacing - separation;
        }
    }

    /** The overworld structure sets placed from the terrain map. */
    static final Set[] OVERWORLD = {Set.VILLAGE, Set.DESERT_PYRAMID, Set.JUNGLE_TEMPLE,
            Set.SWAMP_HUT, Set.IGLOO, Set.WOODLAND_MANSION, Set.OCEAN_MONUMENT, Set.PILLAGER_OUTPOST};

    /** The loaded shapes of each non-village set. */
    private static final Map<Set, TreeTemplate[]> TEMPLATES = new EnumMap<>(Set.class);

    /** Village pieces by style: up to two centres and six houses each. */
    private static final Map<String, TreeTemplate[]> VILLAGE_STYLES = new HashMap<>();

    private static int maxRadius;

    private static volatile boolean loaded;

    /** Distance in chunks, on each axis, within which a village site suppresses an outpost. */
    private static final int OUTPOST_VILLAGE_EXCLUSION = 10;

    /** The widest extent of any structure loaded, in blocks, measured from its anchor. */
    public static int maxRadius() {
        return maxRadius;
    }

    /**
     * The candidate inside a set's region, encoded as {@code x & 0xFFFFFFFF | z << 32}.
     *
     * <p>The returned position still has to pass the frequency and biome tests. This method
     * answers where a structure could stand in its region, not that it is there to draw.
     */
    public static long siteInRegion(long seed, Set set, int regionX, int regionZ) {
        int range = set.range();
        // Folds the region, seed and salt into one value, then scrambles it the way
        // java.util.Random's setSeed does: XOR with the multiplier, kept to 48 bits. The int
        // region coordinates widen to long before the multiply, so they do not wrap at 32 bits.
        long state = ((regionX * X_MUL + regionZ * Z_MUL + seed + set.salt) ^ LCG_MUL) & LCG_MASK;
        // This is a one-element array so that nextInt and next31 advance the same state.
        long[] rng = {state};

        int offsetX;
        int offsetZ;
        if (set.spread == Spread.TRIANGULAR) {
            // Averaging two draws bunches sites toward the middle of the range. All four draws are
            // taken X first, then Z, so reordering them moves every site. For example, with a
            // mansion range of 60, draws of 10 and 51 give an offset of 30.
            offsetX = (nextInt(rng, range) + nextInt(rng, range)) / 2;
            offsetZ = (nextInt(rng, range) + nextInt(rng, range)) / 2;
        } else {
            offsetX = nextInt(rng, range);
            offsetZ = nextInt(rng, range);
        }

        // For example, village region 2 with offset 5 gives chunk 73.
        int chunkX = regionX * set.spacing + offsetX;
        int chunkZ = regionZ * set.spacing + offsetZ;
        // X is masked so that its sign does not spread into the high half. For example, x = -1 and
        // z = 2 encode as 0x00000002FFFFFFFF.
        return (chunkX & 0xFFFFFFFFL) | ((long) chunkZ << 32);
    }

    /**
     * The generator's own {@code nextInt(bound)}: a mask for powers of two, rejection sampling
     * everywhere else. Reproducing the discarded draws is what keeps every later draw in step.
     */
    private static int nextInt(long[] rng, int bound) {
        int mask = bound - 1;
        // Powers of two, including a bound of 1, take the top bits of a single draw.
        // NETHER_FOSSIL's range of 1 therefore always gives 0 but still consumes a draw.
        if ((bound & mask) == 0) {
            return (int) ((bound * (long) next31(rng)) >> 31);
        }
        int bits;
        int value;
        do {
            bits = next31(rng);
            value = bits % bound;
        } while (bits - value + mask < 0);
        return value;
    }

    /** One 48-bit state transition and the top 31 bits it gives up. */
    private static int next31(long[] rng) {
        rng[0] = (rng[0] * LCG_MUL + LCG_ADD) & LCG_MASK;
        // Dropping 17 of the 48 bits leaves 31, so the result is never negative.
        return (int) (rng[0] >>> 17);
    }

    public static int spacingOf(Set set) {
        return set.spacing;
    }

    public static int chunkX(long site) {
        return (int) (site & 0xFFFFFFFFL);
    }

    public static int chunkZ(long site) {
        // The arithmetic shift brings back Z's sign.
        return (int) (site >> 32);
    }

    /** Whether the candidate passes both the frequency roll and the exclusion from other structures. */
    public static boolean carriesStructure(long seed, Set set, int chunkX, int chunkZ) {
        if (!passesFrequency(seed, set, chunkX, chunkZ)) {
            return false;
        }
        return clearOfOtherStructures(seed, set, chunkX, chunkZ);
    }

    /**
     * Whether a site passes its set's frequency. Sets that always go ahead pass at once; the rest
     * roll one-in-N from a random seeded by the site's coarse region and the world seed.
     */
    public static boolean passesFrequency(long seed, Set set, int chunkX, int chunkZ) {
        if (set.frequency >= 1.0f) {
            return true;
        }
        // Arithmetic shifts floor, so chunks -16 to -1 share region -1.
        int regionX = chunkX >> 4;
        int regionZ = chunkZ >> 4;
        // The shift binds tighter than XOR, so this is regionX ^ (regionZ << 4) ^ seed. The int
        // part is widened to long, with its sign, before the seed is mixed in.
        Random rng = new Random(regionX ^ regionZ << 4 ^ seed);
        // One draw is thrown away before the roll. Removing it changes every result.
        rng.nextInt();
        // The cast truncates, so 0.2f gives a one-in-five roll. A reciprocal that is not a whole
        // number rounds down.
        return rng.nextInt((int) (1.0f / set.frequency)) == 0;
    }

    /**
     * Whether nothing structural stands too near. The pillager outpost is suppressed within ten chunks
     * of a village's site; this checks the village set's neighbouring regions for such a site.
     */
    public static boolean clearOfOtherStructures(long seed, Set set, int chunkX, int chunkZ) {
        if (set == Set.PILLAGER_OUTPOST) {
            // floorDiv keeps negative chunks in the right region. Spacing 34 is wider than the
            // exclusion of 10, so any village within reach lies in this region or one of its eight
            // neighbours.
            int villageRegionX = Math.floorDiv(chunkX, Set.VILLAGE.spacing);
            int villageRegionZ = Math.floorDiv(chunkZ, Set.VILLAGE.spacing);
            for (int oz = -1; oz <= 1; oz++) {
                for (int ox = -1; ox <= 1; ox++) {
                    long village = siteInRegion(seed, Set.VILLAGE, villageRegionX + ox, villageRegionZ + oz);
                    int dx = Math.abs(chunkX(village) - chunkX);
                    int dz = Math.abs(chunkZ(village) - chunkZ);
                    // The test is a square of side 21 chunks, inclusive. Only candidate positions
                    // are checked; frequency and biome are not.
                    if (dx <= OUTPOST_VILLAGE_EXCLUSION && dz <= OUTPOST_VILLAGE_EXCLUSION) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The biomes a set may stand in, by biome key or tag. */
    public static boolean allowedIn(Set set, Holder<Biome> biome) {
        return switch (set) {
            case VILLAGE -> biome.is(Biomes.PLAINS) || biome.is(Biomes.MEADOW) || biome.is(Biomes.DESERT)
                    || biome.is(Biomes.SAVANNA) || biome.is(Biomes.SNOWY_PLAINS) || biome.is(Biomes.TAIGA);
            case DESERT_PYRAMID -> biome.is(Biomes.DESERT);
            case JUNGLE_TEMPLE -> biome.is(Biomes.JUNGLE) || biome.is(Biomes.BAMBOO_JUNGLE);
            case SWAMP_HUT -> biome.is(Biomes.SWAMP);
            case IGLOO -> biome.is(Biomes.SNOWY_TAIGA) || biome.is(Biomes.SNOWY_PLAINS) || biome.is(Biomes.SNOWY_SLOPES);
            case WOODLAND_MANSION -> biome.is(Biomes.DARK_FOREST) || biome.is(Biomes.PALE_GARDEN);
            case OCEAN_MONUMENT -> biome.is(BiomeTags.IS_DEEP_OCEAN);
            case PILLAGER_OUTPOST -> biome.is(Biomes.DESERT) || biome.is(Biomes.PLAINS)
                    || biome.is(Biomes.SAVANNA) || biome.is(Biomes.SNOWY_PLAINS) || biome.is(Biomes.TAIGA)
                    || biome.is(Biomes.GROVE) || biome.is(BiomeTags.IS_MOUNTAIN);
            case END_CITY -> biome.is(Biomes.END_HIGHLANDS) || biome.is(Biomes.END_MIDLANDS);
            case NETHER_COMPLEX -> biome.is(BiomeTags.IS_NETHER);
            case NETHER_FOSSIL -> biome.is(Biomes.SOUL_SAND_VALLEY);
        };
    }

    /**
     * Which of the weighted options a chunk rolls, from a random seeded by the world seed and the
     * chunk's coordinates.
     */
    public static int weightedPick(long seed, int chunkX, int chunkZ, int... weights) {
        int total = 0;
        for (int weight : weights) {
            total += weight;
        }
        Random rng = new Random(seed);
        long definingX = rng.nextLong();
        long definingZ = rng.nextLong();
        // The int chunk coordinates widen to long. The same seed and chunk always give the same
        // roll, and rotationAt seeds the same way.
        rng.setSeed(chunkX * definingX ^ chunkZ * definingZ ^ seed);
        // Empty or all-zero weights make the total zero, and nextInt throws
        // IllegalArgumentException.
        int roll = rng.nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) {
                return i;
            }
        }
        return weights.length - 1;
    }

    /** The rotation a chunk rolls, in quarter turns. */
    public static int rotationAt(long seed, int chunkX, int chunkZ) {
        Random rng = new Random(seed);
        long definingX = rng.nextLong();
        long definingZ = rng.nextLong();
        rng.setSeed(chunkX * definingX ^ chunkZ * definingZ ^ seed);
        return rng.nextInt(4);
    }

    /**
     * The shape a site would stand in: biome keyed for villages, the set's own shapes for everything
     * else, picked by the site's hash.
     */
    public static TreeTemplate templateFor(Set set, Holder<Biome> biome, long siteHash) {
        TreeTemplate[] options = set == Set.VILLAGE ? villageStyle(biome) : TEMPLATES.get(set);
        if (options == null || options.length == 0) {
            return null;
        }
        // Only the low 32 bits of the hash are used. floorMod keeps the index non-negative for
        // negative hashes.
        return options[Math.floorMod((int) siteHash, options.length)];
    }

    /**
     * A village's centre piece for the biome's style, picked by the site's hash. Falls back to the
     * style's first piece when it has no centre.
     */
    public static TreeTemplate villageCentre(Holder<Biome> biome, long siteHash) {
        TreeTemplate[] style = villageStyle(biome);
        if (style == null) {
            return null;
        }
        int centres = 0;
        for (TreeTemplate piece : style) {
            if (piece.name().contains("_center_")) {
                centres++;
            }
        }
        if (centres == 0) {
            return style[0];
        }
        int wanted = Math.floorMod((int) siteHash, centres);
        for (TreeTemplate piece : style) {
            // wanted counts down across centres only, in load order: center_1, then center_2.
            if (piece.name().contains("_center_") && wanted-- == 0) {
                return piece;
            }
        }
        return style[0];
    }

    /** One of the style's houses for a hash, or null when the style has none. */
    public static TreeTemplate villageHouse(Holder<Biome> biome, long hash) {
        TreeTemplate[] style = villageStyle(biome);
        if (style == null) {
            return null;
        }
        int houses = 0;
        for (TreeTemplate piece : style) {
            if (piece.name().contains("_house_")) {
                houses++;
            }
        }
        if (houses == 0) {
            return null;
        }
        int wanted = Math.floorMod((int) hash, houses);
        for (TreeTemplate piece : style) {
            if (piece.name().contains("_house_") && wanted-- == 0) {
                return piece;
            }
        }
        return null;
    }

    /** The village style a biome wears. */
    private static TreeTemplate[] villageStyle(Holder<Biome> biome) {
        // The first match wins. Any biome not listed here, including meadow, gets the plains
        // style.
        if (biome.is(Biomes.DESERT)) {
            return VILLAGE_STYLES.get("desert");
        }
        if (biome.is(Biomes.SAVANNA)) {
            return VILLAGE_STYLES.get("savanna");
        }
        if (biome.is(Biomes.SNOWY_PLAINS) || biome.is(Biomes.SNOWY_TAIGA)) {
            return VILLAGE_STYLES.get("snowy");
        }
        if (biome.is(Biomes.TAIGA)) {
            return VILLAGE_STYLES.get("taiga");
        }
        return VILLAGE_STYLES.get("plains");
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // The flag is set before anything is read, so a failed or partial load is never retried.
        loaded = true;

        define(Set.DESERT_PYRAMID, "desert_pyramid");
        define(Set.JUNGLE_TEMPLE, "jungle_temple");
        define(Set.SWAMP_HUT, "swamp_hut");
        define(Set.WOODLAND_MANSION, "woodland_mansion");
        define(Set.OCEAN_MONUMENT, "ocean_monument");
        define(Set.PILLAGER_OUTPOST, "pillager_outpost");
        define(Set.IGLOO, "igloo");

        // Up to two centres and six houses per style; missing pieces are skipped.
        for (String style : new String[] {"plains", "desert", "savanna", "snowy", "taiga"}) {
            List<TreeTemplate> pieces = new ArrayList<>();
            load(style + "_center_1", pieces);
            load(style + "_center_2", pieces);
            for (int i = 1; i <= 6; i++) {
                load(style + "_house_" + i, pieces);
            }
            // A style with no pieces is left out, so villageStyle returns null for it and callers
            // return null.
            if (!pieces.isEmpty()) {
                VILLAGE_STYLES.put(style, pieces.toArray(new TreeTemplate[0]));
            }
        }

        SeedRenderer.LOGGER.info("Seed Renderer loaded {} structure sets and {} village styles, widest reach {} blocks",
                TEMPLATES.size(), VILLAGE_STYLES.size(), maxRadius);
    }

    private static void define(Set set, String name) {
        List<TreeTemplate> loaded = new ArrayList<>(1);
        load(name, loaded);
        if (!loaded.isEmpty()) {
            TEMPLATES.put(set, loaded.toArray(new TreeTemplate[0]));
        }
    }

    private static void load(String name, List<TreeTemplate> into) {
        String path = "/assets/seedrenderer/structures/" + name + ".nbt";
        try (InputStream in = Structures.class.getResourceAsStream(path)) {
            // A missing resource is not an error; that set or piece is simply left out.
            if (in == null) {
                return;
            }
            TreeTemplate template = TreeTemplate.load(name, in, TreeTemplate.Anchor.FOOTPRINT);
            into.add(template);
            // maxRadius only ever grows, and is written only while load holds the class lock.
            maxRadius = Math.max(maxRadius, template.maxRadius());
        } catch (Exception unreadable) {
            SeedRenderer.LOGGER.warn("Seed Renderer could not read structure {}: {}", path, unreadable.toString());
        }
    }
}
