/*
 * Works out, for each biome, which trees it grows and how often, which water features it places
 * and which features paint its ground, by walking the placed features in its generation settings.
 * read builds one Parser per call, asks it for each biome's rule, and then takes the water flags
 * and painting list that the parser left behind. It swaps the finished map into a volatile field,
 * which the lookup methods read. The Parser expands selector features into weighted shapes and
 * turns placement modifiers into an expected count per chunk and a height band. It draws each tree
 * as a built-in species, as variants grown in a scratch world, or as a shape fitted from its
 * encoded config.
 */
package mobius.seedrenderer.dh;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.IcebergFeature;
import net.minecraft.world.level.levelgen.feature.RandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.SimpleRandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.WeightedPlacedFeature;
import net.minecraft.world.level.levelgen.feature.WeightedRandomSelectorFeature;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Reads the trees, water features and ground-painting features of biomes from their own
 * generation settings.
 */
public final class BiomeTrees {
    /**
     * Namespace that marks vanilla biomes and features; feature ids under it are looked up in
     * VANILLA_TREES before any config is read.
     */
    private static final String VANILLA = "minecraft";
    /** Deepest nesting followed through selectors, above it the feature is not chased. */
    private static final int MAX_DEPTH = 6;
    /** Samples averaged to read a random count or noise as an expected value. */
    private static final int SAMPLES = 2048;
    /** Widest canopy radius a fitted tree is given. */
    private static final float MAX_CANOPY_RADIUS = 8.0F;
    /**
     * Tallest canopy, in blocks, that fitted gives a tree; it clamps the computed canopy height
     * the way MAX_CANOPY_RADIUS clamps the radius.
     */
    private static final int MAX_CANOPY_HEIGHT = 30;

    /** Vanilla tree features by path, drawn as the built-in species. */
    private static final Map<String, TreeSpecies> VANILLA_TREES = Map.<String, TreeSpecies>ofEntries(
        Map.entry("oak", TreeSpecies.OAK),
        Map.entry("oak_bees_0002", TreeSpecies.OAK),
        Map.entry("oak_bees_002", TreeSpecies.OAK),
        Map.entry("oak_bees_005", TreeSpecies.OAK),
        Map.entry("fancy_oak", TreeSpecies.OAK),
        Map.entry("fancy_oak_bees", TreeSpecies.OAK),
        Map.entry("fancy_oak_bees_0002", TreeSpecies.OAK),
        Map.entry("fancy_oak_bees_002", TreeSpecies.OAK),
        Map.entry("fancy_oak_bees_005", TreeSpecies.OAK),
        Map.entry("birch", TreeSpecies.BIRCH),
        Map.entry("birch_bees_0002", TreeSpecies.BIRCH),
        Map.entry("birch_bees_002", TreeSpecies.BIRCH),
        Map.entry("birch_bees_005", TreeSpecies.BIRCH),
        Map.entry("super_birch_bees", TreeSpecies.BIRCH),
        Map.entry("super_birch_bees_0002", TreeSpecies.BIRCH),
        Map.entry("spruce", TreeSpecies.SPRUCE),
        Map.entry("pine", TreeSpecies.SPRUCE),
        Map.entry("mega_spruce", TreeSpecies.MEGA_SPRUCE),
        Map.entry("mega_pine", TreeSpecies.MEGA_SPRUCE),
        Map.entry("jungle_tree", TreeSpecies.JUNGLE),
        Map.entry("jungle_tree_no_vine", TreeSpecies.JUNGLE),
        Map.entry("mega_jungle_tree", TreeSpecies.MEGA_JUNGLE),
        Map.entry("jungle_bush", TreeSpecies.JUNGLE_BUSH),
        Map.entry("acacia", TreeSpecies.ACACIA),
        Map.entry("dark_oak", TreeSpecies.DARK_OAK),
        Map.entry("cherry", TreeSpecies.CHERRY),
        Map.entry("cherry_bees_005", TreeSpecies.CHERRY),
        Map.entry("mangrove", TreeSpecies.MANGROVE),
        Map.entry("tall_mangrove", TreeSpecies.MANGROVE),
        Map.entry("swamp_oak", TreeSpecies.SWAMP_OAK),
        Map.entry("huge_red_mushroom", TreeSpecies.RED_MUSHROOM),
        Map.entry("huge_brown_mushroom", TreeSpecies.BROWN_MUSHROOM));

    /**
     * What shape a tree grows into, guessed from the foliage placer named in its encoded config.
     */
    private static TreeSpecies.Profile profileOf(JsonObject config) {
        // The whole config is written out as JSON text and searched for placer type names, so a
        // placer nested anywhere in it counts. The cone names are tested first, so a config naming
        // both a spruce and an acacia placer is a cone.
        String written = config.toString();
        if (written.contains("spruce_foliage_placer")
            || written.contains("pine_foliage_placer")
            || written.contains("mega_pine_foliage_placer")) {
            return TreeSpecies.Profile.CONE;
        } else if (written.contains("acacia_foliage_placer")
            || written.contains("dark_oak_foliage_placer")
            || written.contains("cherry_foliage_placer")) {
            return TreeSpecies.Profile.PLATE;
        }
        // Blob is also the answer when the text holds none of these placer names, for instance a
        // feature with a placer of its own type.
        return TreeSpecies.Profile.BLOB;
    }

    /** Words in a tree id that hint at its shape. */
    private static final Set<String> CONE_WORDS =
        Set.of("taiga", "pine", "fir", "spruce", "redwood", "conifer", "cedar",
            "hemlock", "larch", "sequoia", "cypress");
    private static final Set<String> PLATE_WORDS = Set.of("acacia", "palm", "baobab", "savanna");
    private static final Set<String> NARROW_WORDS = Set.of("cypress", "poplar", "aspen", "columnar");

    /**
     * The water features a biome places: icebergs, a frozen top layer, kelp.
     */
    public record Water(boolean bergs, boolean frozenTop, boolean kelp) {
        /**
         * Shared answer for biomes that were never read or that place none of the three features.
         */
        static final Water NONE = new Water(false, false, false);

        /**
         * True when at least one flag is set; read counts such biomes for its log line.
         */
        public boolean any() {
            return this.bergs || this.frozenTop || this.kelp;
        }
    }

    /**
     * What was read for one biome.
     */
    private record Read(TreeCover.Rule rule, Water water, List<Holder<PlacedFeature>> painting) {
    }

    /**
     * Vanilla feature types that lay blocks over the ground, kept for painting when a mod places them.
     */
    private static final Set<String> PAINTS_GROUND = Set.of(
        "minecraft:vegetation_patch",
        "minecraft:waterlogged_vegetation_patch",
        "minecraft:disk");

    /** Replaced whole on each read, so lookups need no lock. */
    private static volatile Map<ResourceKey<Biome>, Read> read = Map.of();

    /**
     * Static holder only; never instantiated.
     */
    private BiomeTrees() {
    }

    /** Whether this biome's trees have been worked out from its own placements. */
    public static boolean covers(Holder<Biome> biome) {
        // Looks only at the key, so a biome without a registry key is never covered. A covered
        // biome may still have a null rule when its read failed or it grows no trees.
        return biome.unwrapKey().map(read::containsKey).orElse(false);
    }

    /** The biome's tree rule, {@code null} where it grows none or was not read. */
    public static TreeCover.Rule ruleFor(Holder<Biome> biome) {
        // The method reference reads the volatile map once, so each answer comes from one complete
        // snapshot even while read is running.
        Read entry = biome.unwrapKey().map(read::get).orElse(null);
        return entry != null ? entry.rule() : null;
    }

    /**
     * The biome's own water features, none where it was not read.
     */
    public static Water waterFor(Holder<Biome> biome) {
        Read entry = biome.unwrapKey().map(read::get).orElse(null);
        return entry != null ? entry.water() : Water.NONE;
    }

    /**
     * The features that paint this biome's ground rather than grow trees.
     */
    public static List<Holder<PlacedFeature>> paintingFor(Holder<Biome> biome) {
        Read entry = biome.unwrapKey().map(read::get).orElse(null);
        return entry != null ? entry.painting() : List.of();
    }

    /**
     * Reads the given biomes, adding to what was read before. A vanilla biome is only kept when
     * it grows trees from outside vanilla or paints the ground.
     */
    public static void read(RegistryAccess access, Iterable<Holder<Biome>> biomes,
        int minY, int maxY, int groundY, ChunkGenerator generator, Level anyLevel, ServerLevel level) {
        // Start time for the duration in the closing log line.
        long startedAt = System.nanoTime();
        // One parser serves every biome in this call, so shapes and placements cached for one
        // biome are reused for the next, and its counters sum over the whole call for the log
        // line.
        Parser parser = new Parser(access, minY, maxY, groundY,
            new TreeGrower.World(generator, minY, maxY - minY, anyLevel, level));
        // The new map starts as a copy of the old one. Biomes read earlier stay, a biome read
        // again is replaced, and readers keep using the old map until the assignment below.
        Map<ResourceKey<Biome>, Read> next = new HashMap<>(read);
        int biomeCount = 0;
        int withTrees = 0;
        int withWater = 0;
        int painting = 0;
        int rewritten = 0;
        for (Holder<Biome> biome : biomes) {
            Optional<ResourceKey<Biome>> key = biome.unwrapKey();
            // Biomes without a registry key could never be looked up again, so they are skipped.
            if (key.isEmpty()) {
                continue;
            }
            boolean vanilla = VANILLA.equals(key.get().identifier().getNamespace());
            TreeCover.Rule rule;
            try {
                // Besides returning the rule, this leaves the biome's water flags and
                // ground-painting list in the parser; the lines below pick them up before the next
                // biome overwrites them.
                rule = parser.rule(biome);
            } catch (RuntimeException unreadable) {
                SeedRenderer.LOGGER.warn("Seed Renderer could not read the trees of {}: {}",
                    key.get().identifier(), unreadable.toString());
                // A vanilla biome that cannot be read is left out entirely. A mod biome is still
                // stored, with no tree rule and with whatever water and painting the parser holds
                // at that point.
                if (vanilla) {
                    continue;
                }
                rule = null;
            }
            if (vanilla) {
                // A vanilla biome whose trees all carry minecraft ids and that paints nothing is
                // not stored, so lookups find nothing for it. Each vanilla biome that is kept is
                // counted as rewritten by a data pack.
                if (!growsForeignTrees(rule) && parser.painting.isEmpty()) {
                    continue;
                }
                rewritten++;
            }
            // The painting list is copied because the parser clears and refills that same list for
            // the next biome.
            next.put(key.get(), new Read(rule, parser.water, List.copyOf(parser.painting)));
            biomeCount++;
            if (parser.water.any()) {
                withWater++;
            }
            painting += parser.painting.size();
            if (rule != null) {
                withTrees++;
            }
        }
        // A single write publishes the whole map; because the field is volatile, lookups on other
        // threads see either the old map or the complete new one.
        read = next;
        // Nothing is logged when no biome was stored, even if biomes were read and then skipped.
        if (biomeCount > 0) {
            SeedRenderer.LOGGER.info("Seed Renderer read the trees of {} biomes from their own definitions{}: "
                    + "{} grow trees, {} have ice or kelp of their own, {} features paint the ground; "
                    + "{} kinds of vanilla's, {} with vanilla's placers and {} of their mods' own types among them, "
                    + "{} of those grown; in {} ms",
                biomeCount,
                rewritten > 0 ? ", " + rewritten + " of them vanilla's rewritten by a data pack" : "",
                withTrees,
                withWater,
                painting,
                parser.vanillaKinds.size(),
                parser.parsedKinds,
                parser.foreignKinds,
                parser.grownKinds,
                (System.nanoTime() - startedAt) / 1_000_000L);
        }
    }

    /**
     * Whether the rule grows a tree from outside the minecraft namespace.
     */
    private static boolean growsForeignTrees(TreeCover.Rule rule) {
        // A biome with no tree rule grows no foreign trees.
        if (rule == null) {
            return false;
        }
        for (TreeShape tree : rule.species()) {
            // Only ParsedTree shapes carry a name to test. A name with a namespace other than
            // minecraft counts, for example mymod:redwood, while minecraft:oak and inline trees,
            // whose name has no colon, do not.
            if (tree instanceof ParsedTree parsed && parsed.name().contains(":")
                && !parsed.name().startsWith("minecraft:")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks a biome's placed features and reads the trees among them, caching shapes and
     * placements across biomes.
     */
    private static final class Parser {
        /**
         * Registry-aware JSON ops, used for every encode and parse, so references to registered
         * entries are written and read by their ids.
         */
        private final RegistryOps<JsonElement> ops;
        private final int minY;
        private final int maxY;
        /**
         * Fixed seed, so sampled means and provider states come out the same on every run as long
         * as the calls come in the same order; all sampling in the parser draws from this one
         * source.
         */
        private final RandomSource random = RandomSource.create(1592622821L);

        /**
         * Shapes per feature instance, keyed by identity, so a feature met in several biomes or
         * selectors is expanded and grown only once per read.
         */
        private final Map<Feature, List<Weighted>> shapes = new IdentityHashMap<>();
        /**
         * Placement results per placed feature, also keyed by identity, filled through
         * computeIfAbsent in rule.
         */
        private final Map<PlacedFeature, Placement> placements = new IdentityHashMap<>();
        /** Vanilla kinds met across all biomes read. */
        final Set<TreeSpecies> vanillaKinds = EnumSet.noneOf(TreeSpecies.class);
        /** Water features of the last biome read. */
        Water water = Water.NONE;
        /** Ground-painting features of the last biome read. */
        final List<Holder<PlacedFeature>> painting = new ArrayList<>();
        /**
         * Counters for the log: trees fitted through vanilla placers, mod-type trees grown or
         * fitted, and features grown into templates.
         */
        int parsedKinds;
        int foreignKinds;
        int grownKinds;

        /** The biome the parser is in; grown trees are grown under it. */
        private Holder<Biome> biome;
        /**
         * Surface block of the current biome, handed to the grower as the ground a feature stands
         * on; null when the biome has no surface rule.
         */
        private BlockState ground;
        /** Height the ground block is sampled at. */
        private final int groundY;
        /** The world trees are grown against. */
        private final TreeGrower.World world;

        private static String typeOf(Holder<Feature> holder) {
            // The feature type id is found by looking up the feature's codec in the feature-type
            // registry. An unregistered codec gives the text null, which does not start with
            // minecraft: and so is handled like a mod type.
            return String.valueOf(BuiltInRegistries.FEATURE_TYPE.getKey(holder.value().codec()));
        }

        Parser(RegistryAccess access, int minY, int maxY, int groundY, TreeGrower.World world) {
            this.ops = access.createSerializationContext(JsonOps.INSTANCE);
            this.minY = minY;
            this.maxY = maxY;
            this.groundY = groundY;
            this.world = world;
        }

        /** A shape with its chance among what a feature places. */
        private record Weighted(TreeShape shape, double chance) {
        }

        /** Expected count per chunk and the height band it falls in, relative to the bottom. */
        private record Placement(double perChunk, int lowest, int highest) {
        }

        /** Reads one biome's trees, water features and ground painting; {@code null} when it grows no trees. */
        TreeCover.Rule rule(Holder<Biome> biome) {
            // The biome is kept for grow and positional, which grow features under it.
            this.biome = biome;
            // Water and painting are reset first, so one biome never carries over another biome's
            // values. If the read throws partway, painting may still hold the entries added before
            // the throw.
            this.water = Water.NONE;
            this.painting.clear();
            BiomeSurfaces.Rule surface = BiomeSurfaces.ruleFor(biome);
            // The ground is sampled once per biome at the configured ground height; a null ground
            // is passed on to the grower as it is.
            this.ground = surface == null ? null
                : surface.blockAt(biome, 0, this.groundY, 0, 1, 256, Integer.MIN_VALUE);
            // Four parallel lists, one entry per tree shape found: the shape, its expected count
            // per chunk, and the lowest and highest heights it may stand at.
            List<TreeShape> kinds = new ArrayList<>();
            List<Double> rates = new ArrayList<>();
            List<Integer> lowest = new ArrayList<>();
            List<Integer> highest = new ArrayList<>();
            boolean bergs = false;
            boolean frozenTop = false;
            boolean kelp = false;
            // Walks every generation step in order. The same tree in two placed features gives two
            // entries, and both rates go into the total.
            for (HolderSet<PlacedFeature> step : biome.value().getGenerationSettings().features()) {
                for (Holder<PlacedFeature> placed : step) {
                    // Frost and kelp are flagged from the feature type alone, whatever the tree
                    // lookup below finds.
                    switch (typeOf(placed.value().feature())) {
                        case "minecraft:freeze_top_layer" -> frozenTop = true;
                        case "minecraft:kelp" -> kelp = true;
                        default -> {
                        }
                    }
                    // Depth starts at 0, and each selector level adds one as it descends.
                    List<Weighted> grown = shapes(placed.value().feature(), 0);
                    if (grown.isEmpty()) {
                        // Features of mod types, and vanilla's ground-laying types placed by a mod,
                        // are kept to paint the ground.
                        String type = typeOf(placed.value().feature());
                        // A placed feature with no key counts as placed by a mod.
                        boolean mods = placed.unwrapKey()
                            .map(key -> !VANILLA.equals(key.identifier().getNamespace()))
                            .orElse(true);
                        // Any type outside minecraft is kept for painting, whatever it places. A
                        // vanilla type is kept only if it is in PAINTS_GROUND and the placed
                        // feature's id is outside minecraft.
                        if (!type.startsWith("minecraft:")
                            || mods && PAINTS_GROUND.contains(type)) {
                            this.painting.add(placed);
                        }
                        continue;
                    }
                    // A placement depends only on the placed feature, so it is worked out once and
                    // reused by every biome that places it.
                    Placement placement = this.placements.computeIfAbsent(placed.value(), this::placement);
                    // A rarity or noise count that averages to zero means the feature never
                    // appears, so its shapes are dropped.
                    if (placement.perChunk() <= 0.0D) {
                        continue;
                    }
                    for (Weighted tree : grown) {
                        bergs |= tree.shape().floats();
                        kinds.add(tree.shape());
                        // A shape's expected count is the placement's count times its chance
                        // inside the selector. At 10 per chunk, with a selector giving fancy oak
                        // 0.1 and oak 0.9, the rates are 1 and 9.
                        rates.add(placement.perChunk() * tree.chance());
                        lowest.add(placement.lowest());
                        highest.add(placement.highest());
                    }
                }
            }
            // Icebergs are flagged only when a shape with a positive rate floats, since shapes of
            // zero-rate placements never reach the loop above.
            this.water = new Water(bergs, frozenTop, kelp);
            // When no tree-like shape has a positive rate, the biome gets no rule, though its
            // water and painting still stand.
            if (kinds.isEmpty()) {
                return null;
            }
            // The total is the sum of all rates, 10 in the example above; the rates go beside it
            // unnormalized.
            double total = 0.0D;
            double[] weights = new double[rates.size()];
            for (int i = 0; i < weights.length; ++i) {
                weights[i] = rates.get(i);
                total += weights[i];
            }
            // A shape with zero chance leaves a zero rate, so the sum can still come to zero.
            if (total <= 0.0D) {
                return null;
            }
            return TreeCover.Rule.of(total,
                kinds.toArray(new TreeShape[0]), weights,
                lowest.stream().mapToInt(Integer::intValue).toArray(),
                highest.stream().mapToInt(Integer::intValue).toArray());
        }

        /**
         * Multiplies the counts and chances of a placement's modifiers; a height range not preceded
         * by a surface placement spreads the count over its band.
         */
        private Placement placement(PlacedFeature feature) {
            // Starts at one try per chunk, and each modifier scales it in the order the modifiers
            // are listed.
            double perChunk = 1.0D;
            boolean onSurface = false;
            int[] band = null;
            for (PlacementModifier modifier : feature.placement()) {
                // Modifiers are read through their JSON encoding; one that cannot be encoded is
                // skipped and leaves the count unchanged.
                JsonObject json = encode(PlacementModifier.CODEC, modifier);
                if (json == null) {
                    continue;
                }
                switch (string(json, "type")) {
                    // A count provider multiplies by its sampled mean, so a uniform count of 0 to
                    // 2 multiplies by about 1; a missing count multiplies by 1.
                    case "minecraft:count", "minecraft:count_on_every_layer" ->
                        perChunk *= mean(json.get("count"), 1.0D);
                    // A rarity filter of chance 4 keeps one try in four and divides by 4; values
                    // below 1 are treated as 1, so they leave the count unchanged.
                    case "minecraft:rarity_filter" ->
                        perChunk /= Math.max(1, integer(json, "chance", 1));
                    case "minecraft:noise_based_count" ->
                        perChunk *= noiseBasedCount(json);
                    case "minecraft:noise_threshold_count" ->
                        perChunk *= noiseThresholdCount(json);
                    // A surface placement pins the feature to the ground, so any height range
                    // after it no longer spreads the count.
                    case "minecraft:heightmap", "minecraft:environment_scan" ->
                        onSurface = true;
                    // Only a height range before any surface placement counts, and the last such
                    // range wins.
                    case "minecraft:height_range" -> {
                        if (!onSurface) {
                            band = band(json.get("height"));
                        }
                    }
                    default -> {
                    }
                }
            }
            // Without a band the feature may stand at any height, marked by the full int range.
            if (band == null) {
                return new Placement(perChunk, Integer.MIN_VALUE, Integer.MAX_VALUE);
            }
            // The count is spread evenly over the band, giving an expected count per block of
            // height. For example, 10 per chunk over absolute 0 to 63 gives 10 / 64, about 0.156,
            // and with minY -64 the band is stored as 64 to 127 above the bottom.
            double hit = perChunk / Math.max(1, band[1] - band[0] + 1);
            return new Placement(hit, band[0] - this.minY, band[1] - this.minY);
        }

        /**
         * Mean count of a noise-based count, sampled across the biome info noise.
         */
        private double noiseBasedCount(JsonObject json) {
            // Each sample counts ceil((noise + offset) * ratio), floored at zero, with the noise
            // read at the sample position divided by noise_factor. The factor is kept at least
            // 1.0E-6, so the division is never by zero.
            double ratio = number(json, "noise_to_count_ratio", 0.0D);
            double factor = Math.max(1.0E-6D, number(json, "noise_factor", 1.0D));
            double offset = number(json, "noise_offset", 0.0D);
            double sum = 0.0D;
            for (int i = 0; i < SAMPLES; ++i) {
                double noise = Biome.BIOME_INFO_NOISE.get(sampleX(i) / factor, sampleZ(i) / factor);
                sum += Math.max(0.0D, Math.ceil((noise + offset) * ratio));
            }
            // The mean over the samples is the expected count; with a ratio of 0, every sample
            // counts 0.
            return sum / SAMPLES;
        }

        /** Mean count of a noise-threshold count over the same samples. */
        private double noiseThresholdCount(JsonObject json) {
            // Each sample takes below_noise or above_noise, depending on which side of noise_level
            // the noise falls, at a fixed scale of 200. The mean weighs the two counts by how much
            // of the sampled area lies on each side.
            double level = number(json, "noise_level", 0.0D);
            double below = number(json, "below_noise", 0.0D);
            double above = number(json, "above_noise", 0.0D);
            double sum = 0.0D;
            for (int i = 0; i < SAMPLES; ++i) {
                double noise = Biome.BIOME_INFO_NOISE.get(sampleX(i) / 200.0D, sampleZ(i) / 200.0D);
                sum += noise < level ? below : above;
            }
            return sum / SAMPLES;
        }

        /** Sample positions spread over a wide area by prime strides. */
        private static double sampleX(int i) {
            // Multiplying by a prime and reducing modulo 200003 scatters the indices over -100000
            // to 100002: sample 0 sits at -100000 on both axes, and sample 1 at x -92081, z 4729.
            return i * 7919L % 200003L - 100_000L;
        }

        /**
         * Spreads the same samples along z with a different prime, so x and z do not move in step.
         */
        private static double sampleZ(int i) {
            return i * 104729L % 200003L - 100_000L;
        }

        /** The lowest and highest height a height provider can deliver, {@code null} if neither reads. */
        private int[] band(JsonElement json) {
            // A provider with a single value gives a one-height band, and one with min_inclusive
            // and max_inclusive gives that pair. Any other shape gives null and leaves the
            // placement unbanded.
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            JsonObject provider = json.getAsJsonObject();
            if (provider.has("value")) {
                int value = anchor(provider.get("value"));
                return new int[]{value, value};
            }
            if (!provider.has("min_inclusive") || !provider.has("max_inclusive")) {
                return null;
            }
            int low = anchor(provider.get("min_inclusive"));
            int high = anchor(provider.get("max_inclusive"));
            // The bounds are sorted, so a reversed range still gives the lowest height first.
            return new int[]{Math.min(low, high), Math.max(low, high)};
        }

        /**
         * A vertical anchor resolved against this dimension's bounds.
         */
        private int anchor(JsonElement json) {
            // A missing or non-object anchor resolves to the bottom of the dimension, as does an
            // object with none of the three keys.
            if (json == null || !json.isJsonObject()) {
                return this.minY;
            }
            JsonObject anchor = json.getAsJsonObject();
            if (anchor.has("absolute")) {
                return anchor.get("absolute").getAsInt();
            }
            if (anchor.has("above_bottom")) {
                return this.minY + anchor.get("above_bottom").getAsInt();
            }
            if (anchor.has("below_top")) {
                // below_top counts down from the highest buildable block: with maxY 320, below_top
                // 0 resolves to 319 and below_top 10 to 309.
                return this.maxY - 1 - anchor.get("below_top").getAsInt();
            }
            return this.minY;
        }

        /** The shapes one feature grows, cached per feature. */
        private List<Weighted> shapes(Holder<Feature> holder, int depth) {
            // Beyond MAX_DEPTH a nested selector yields nothing; since depth starts at 0, features
            // down to depth 6 are read.
            if (depth > MAX_DEPTH) {
                return List.of();
            }
            Optional<ResourceKey<Feature>> key = holder.unwrapKey();
            // A vanilla id listed in VANILLA_TREES is drawn as that species without reading its
            // config. This lookup comes before the cache, so it runs on every call and counts the
            // species each time.
            if (key.isPresent() && VANILLA.equals(key.get().identifier().getNamespace())) {
                TreeSpecies species = VANILLA_TREES.get(key.get().identifier().getPath());
                if (species != null) {
                    this.vanillaKinds.add(species);
                    return List.of(new Weighted(species, 1.0D));
                }
            }
            Feature feature = holder.value();
            // On a cache hit, the shapes and chances found the first time this feature instance
            // was expanded are returned.
            List<Weighted> known = this.shapes.get(feature);
            if (known != null) {
                return known;
            }
            // The registry id becomes the tree's name and the base of the seeds in grow. Every
            // inline feature gets the same name, so inline trees also share seeds.
            String name = key.map(k -> k.identifier().toString()).orElse("an inline tree");
            String type = String.valueOf(BuiltInRegistries.FEATURE_TYPE.getKey(feature.codec()));
            // The type id picks how the feature is expanded. Trees are read through their placers,
            // selectors recurse with depth plus one, and icebergs and huge mushrooms map to fixed
            // species. Fungi and chorus are grown, and mod types go to foreign.
            List<Weighted> found = switch (type) {
                case "minecraft:tree" ->
                    tree(name, (TreeFeature) feature);
                case "minecraft:random_selector" ->
                    selector((RandomSelectorFeature) feature, depth);
                case "minecraft:simple_random_selector" ->
                    uniform(((SimpleRandomSelectorFeature) feature).features(), depth);
                case "minecraft:weighted_random_selector" ->
                    weighted((WeightedRandomSelectorFeature) feature, depth);
                case "minecraft:iceberg" -> {
                    // An iceberg whose state is blue ice is drawn as the blue species; any other
                    // iceberg is drawn as the plain one.
                    TreeSpecies berg = feature instanceof IcebergFeature ice
                        && ice.state().is(Blocks.BLUE_ICE)
                        ? TreeSpecies.BLUE_ICEBERG : TreeSpecies.ICEBERG;
                    this.vanillaKinds.add(berg);
                    yield List.of(new Weighted(berg, 1.0D));
                }
                case "minecraft:huge_red_mushroom" ->
                    List.of(new Weighted(TreeSpecies.RED_MUSHROOM, 1.0D));
                case "minecraft:huge_brown_mushroom" ->
                    List.of(new Weighted(TreeSpecies.BROWN_MUSHROOM, 1.0D));
                case "minecraft:huge_fungus", "minecraft:chorus_plant" ->
                    grownOnly(name, feature);
                // Other vanilla types grow no trees; mod types are grown or fitted from their config.
                default -> type.startsWith(VANILLA + ":") ? List.of() : foreign(name, type, feature);
            };
            // Every result is cached, empty ones included, so a feature that grows nothing is not
            // tried again for a later biome.
            this.shapes.put(feature, found);
            return found;
        }

        /**
         * Entries are tried in order, each only when all before it failed, so an entry's share is
         * its chance times what remains, and the default takes the rest. For chances 0.5 and 0.2,
         * the shares are 0.5, 0.1 and 0.4 for the default, summing to 1.
         */
        private List<Weighted> selector(RandomSelectorFeature config, int depth) {
            List<Weighted> out = new ArrayList<>();
            double remaining = 1.0D;
            for (WeightedPlacedFeature entry : config.features()) {
                double chance = remaining * entry.chance();
                for (Weighted tree : shapes(entry.feature().value().feature(), depth + 1)) {
                    out.add(new Weighted(tree.shape(), tree.chance() * chance));
                }
                remaining *= 1.0D - entry.chance();
            }
            for (Weighted tree : shapes(config.defaultFeature().value().feature(), depth + 1)) {
                out.add(new Weighted(tree.shape(), tree.chance() * remaining));
            }
            return out;
        }

        /**
         * Each entry's share is its weight over the total weight, so weights 3 and 1 give 0.75 and
         * 0.25. A list whose weights sum to zero or less yields no shapes.
         */
        private List<Weighted> weighted(WeightedRandomSelectorFeature config, int depth) {
            List<Weighted> out = new ArrayList<>();
            List<net.minecraft.util.random.Weighted<Holder<PlacedFeature>>> entries =
                config.features().unwrap();
            double total = 0.0D;
            for (net.minecraft.util.random.Weighted<Holder<PlacedFeature>> entry : entries) {
                total += entry.weight();
            }
            if (total <= 0.0D) {
                return out;
            }
            for (net.minecraft.util.random.Weighted<Holder<PlacedFeature>> entry : entries) {
                for (Weighted tree : shapes(entry.value().value().feature(), depth + 1)) {
                    out.add(new Weighted(tree.shape(), tree.chance() * entry.weight() / total));
                }
            }
            return out;
        }

        /**
         * Every feature in the set is equally likely, so each share is one over the set size; four
         * features give 0.25 each, and an empty set yields nothing.
         */
        private List<Weighted> uniform(HolderSet<PlacedFeature> features, int depth) {
            List<Weighted> out = new ArrayList<>();
            int count = features.size();
            for (Holder<PlacedFeature> entry : features) {
                for (Weighted tree : shapes(entry.value().feature(), depth + 1)) {
                    out.add(new Weighted(tree.shape(), tree.chance() / count));
                }
            }
            return out;
        }

        /** Trunk and foliage settings of one tree, read through the placer codecs rather than the configs. */
        private List<Weighted> tree(String name, TreeFeature config) {
            // The log and leaf blocks are the states each provider gives most often; a provider
            // that throws on its first sample gives null.
            BlockState log = state(config.trunkProvider().value());
            BlockState leaves = state(config.foliageProvider().value());
            JsonObject trunk = encode(TrunkPlacer.CODEC, config.trunkPlacer());
            JsonObject foliage = encode(FoliagePlacer.CODEC, config.foliagePlacer());
            // If any of the four is missing, the tree cannot be fitted, and the feature counts as
            // growing nothing.
            if (log == null || leaves == null || trunk == null || foliage == null) {
                return List.of();
            }
            // The typical length of the trunk: the base plus half its random spread.
            int base = integer(trunk, "base_height", 4);
            int varies = integer(trunk, "height_rand_a", 0) + integer(trunk, "height_rand_b", 0);
            // For base_height 5, height_rand_a 2 and height_rand_b 0, the typical trunk is 6.
            double height = base + varies / 2.0D;
            // The foliage radius is read as an int provider and averaged by sampling; a constant 2
            // gives 2, and a missing radius falls back to 2.
            double radius = mean(foliage.get("radius"), 2.0D);
            String trunkType = string(trunk, "type");
            TreeSpecies.Profile profile;
            double canopyRadius;
            double canopySpan;
            // Each known foliage placer sets the profile, a canopy radius a little wider than the
            // foliage radius, and the canopy's vertical span from the placer's own height key.
            switch (string(foliage, "type")) {
                case "minecraft:acacia_foliage_placer" -> {
                    profile = TreeSpecies.Profile.PLATE;
                    canopyRadius = radius + 1.0D;
                    canopySpan = 2.0D;
                }
                case "minecraft:spruce_foliage_placer" -> {
                    profile = TreeSpecies.Profile.CONE;
                    canopyRadius = radius + 1.0D;
                    // A spruce crown reaches from the bare trunk to the top, so its span is the
                    // trunk height less the placer's trunk_height, at least 3.
                    canopySpan = Math.max(3.0D, height - mean(foliage.get("trunk_height"), 1.0D));
                }
                case "minecraft:pine_foliage_placer" -> {
                    profile = TreeSpecies.Profile.CONE;
                    canopyRadius = radius + 0.5D;
                    canopySpan = mean(foliage.get("height"), 3.0D);
                }
                case "minecraft:mega_pine_foliage_placer" -> {
                    profile = TreeSpecies.Profile.CONE;
                    canopyRadius = radius + 2.5D;
                    canopySpan = mean(foliage.get("crown_height"), 13.0D);
                }
                case "minecraft:fancy_foliage_placer" -> {
                    profile = TreeSpecies.Profile.BLOB;
                    canopyRadius = radius + 2.5D;
                    canopySpan = mean(foliage.get("height"), 4.0D) + 2.0D;
                }
                case "minecraft:dark_oak_foliage_placer" -> {
                    profile = TreeSpecies.Profile.BLOB;
                    canopyRadius = radius + 2.0D;
                    canopySpan = 4.0D;
                }
                case "minecraft:random_spread_foliage_placer" -> {
                    profile = TreeSpecies.Profile.BLOB;
                    canopyRadius = radius;
                    canopySpan = mean(foliage.get("foliage_height"), 3.0D) + 1.0D;
                }
                case "minecraft:cherry_foliage_placer" -> {
                    profile = TreeSpecies.Profile.BLOB;
                    canopyRadius = radius + 1.0D;
                    canopySpan = mean(foliage.get("height"), 5.0D);
                }
                default -> {
                    // Unknown placers: the crown height under whichever key the placer uses.
                    profile = TreeSpecies.Profile.BLOB;
                    canopyRadius = radius + 0.5D;
                    // The first of height, foliage_height and crown_height present is used, or 3
                    // if none is. A blob foliage placer with radius 2 and height 3 gets radius 2.5
                    // and span 4.
                    double span = foliage.has("height") ? mean(foliage.get("height"), 3.0D)
                        : foliage.has("foliage_height") ? mean(foliage.get("foliage_height"), 3.0D)
                        : foliage.has("crown_height") ? mean(foliage.get("crown_height"), 3.0D)
                        : 3.0D;
                    canopySpan = span + 1.0D;
                }
            }
            // Trunk placers that branch or thicken widen or deepen the canopy.
            switch (trunkType) {
                // Trunk placers only raise the radius and span, through max. Dark oak and cherry
                // trunks also turn the profile into a plate, whatever the foliage placer gave.
                case "minecraft:fancy_trunk_placer" -> {
                    // A fancy trunk of height 12 forces a span of at least 6.6.
                    canopySpan = Math.max(canopySpan, height * 0.55D);
                    canopyRadius = Math.max(canopyRadius, radius + 2.5D);
                }
                case "minecraft:upwards_branching_trunk_placer" ->
                    canopySpan = Math.max(canopySpan, height * 0.45D);
                case "minecraft:dark_oak_trunk_placer" -> {
                    profile = TreeSpecies.Profile.PLATE;
                    canopyRadius = Math.max(canopyRadius, radius + 2.0D);
                    canopySpan = Math.max(canopySpan, 3.0D);
                }
                case "minecraft:cherry_trunk_placer" -> {
                    profile = TreeSpecies.Profile.PLATE;
                    canopyRadius = Math.max(canopyRadius, radius + 1.0D);
                }
                case "minecraft:giant_trunk_placer", "minecraft:mega_jungle_trunk_placer" -> {
                    canopyRadius = Math.max(canopyRadius, radius + 1.5D);
                    if (trunkType.endsWith("mega_jungle_trunk_placer")) {
                        canopySpan = Math.max(canopySpan, height * 0.4D);
                    }
                }
                default -> {
                }
            }
            // Counted before growing, so every tree read through its placers counts, whether or
            // not it grows.
            this.parsedKinds++;
            // The trunk base and its random spread both go to fitted. For the blob above with base
            // 5, fitted gives a canopy height of 4 and a bare trunk of 2.
            ParsedTree parsed = fitted(name, log, leaves, base, varies, profile, canopyRadius, canopySpan);
            // A tree that grows is drawn from what it grew, the fitted shape otherwise.
            Grown grown = grow(name, config, Accept.ANYTHING);
            // When growing worked, the fitted tree is handed the grown variants through grownInto;
            // otherwise the fitted tree is used alone.
            return List.of(new Weighted(grown != null ? parsed.grownInto(grown.captures()) : parsed, 1.0D));
        }

        /**
         * Fits a tree from its trunk height and canopy extent.
         */
        private static ParsedTree fitted(String name, BlockState log, BlockState leaves,
            double lowest, int varies, TreeSpecies.Profile profile,
            double canopyRadius, double canopySpan) {
            // Blob canopies are rounder, so their height is the span plus one divided by 1.4, at
            // least 2; cone and plate canopies take the span directly, at least 1. A span of 4 on
            // a blob gives round(3.57), which is 4.
            int canopyHeight;
            if (profile == TreeSpecies.Profile.BLOB) {
                canopyHeight = (int) Math.round(Math.max(2.0D, (canopySpan + 1.0D) / 1.4D));
            } else {
                canopyHeight = (int) Math.round(Math.max(1.0D, canopySpan));
            }
            // The bare trunk is what remains of the lowest height plus one after the canopy, never
            // below 1, so lowest 3 under a canopy of 4 still gives 1.
            int bareTrunk = (int) Math.round(Math.max(1.0D, lowest + 1.0D - canopyHeight));
            // The radius and height are clamped, so a mega pine with radius 2 and crown_height 13
            // becomes a cone 13 high and 4.5 wide, within both limits.
            return new ParsedTree(name, log, leaves, bareTrunk, varies,
                (float) Math.min(MAX_CANOPY_RADIUS, canopyRadius),
                Math.min(MAX_CANOPY_HEIGHT, canopyHeight), profile, null);
        }

        /**
         * What a grown feature must be to count: anything, or a tree with logs and leaves or at
         * least {@link #TALL} high.
         */
        private enum Accept {ANYTHING, TREE_OR_TALL}

        /** A far origin a second copy is grown at to compare against. */
        private static final BlockPos FAR = new BlockPos(16384, 0, 16384);
        /**
         * Scratch world for sampling block-state providers, made on first use by emptyWorld() and
         * kept for the rest of the read.
         */
        private WorldGenLevel emptyWorld;

        /**
         * Whether the feature grows differently at {@link #FAR} than at the origin with the same
         * seed, so its shape depends on where it stands.
         */
        private boolean positional(Feature feature, long seed, TreeGrower.Grown here) {
            // The same feature is grown with the same seed at FAR. If it grows nothing, a
            // different block count, or any block at a different offset once FAR is subtracted,
            // the shape is taken as positional. Only positions are compared, not states.
            TreeGrower.Grown far = TreeGrower.grow(feature, this.biome, seed, this.ground, this.world, FAR);
            if (far == null || far.isEmpty() || far.positions().size() != here.positions().size()) {
                return true;
            }
            for (int i = 0; i < here.positions().size(); ++i) {
                if (!here.positions().get(i).equals(far.positions().get(i).subtract(FAR))) {
                    return true;
                }
            }
            return false;
        }

        private record Grown(TreeTemplates.Set captures, BlockState log, BlockState leaves) {
        }

        /** How many variants of one feature are grown. */
        private static final int GROWN_VARIANTS = 3;
        /** Height a grown feature without both logs and leaves must reach to count as a tree. */
        private static final int TALL = 3;

        /**
         * Grows a feature a few times and keeps the variants with their most common log and leaf
         * blocks. {@code null} when nothing grows, the shape depends on position, or a variant
         * fails the acceptance.
         */
        private Grown grow(String name, Feature feature, Accept accept) {
            List<TreeTemplate> variants = new ArrayList<>();
            Map<BlockState, Integer> logs = new HashMap<>();
            Map<BlockState, Integer> leaves = new HashMap<>();
            Map<BlockState, Integer> all = new HashMap<>();
            int maxRadius = 0;
            for (int i = 0; i < GROWN_VARIANTS; ++i) {
                // Seeds come from the name's hash, so a feature with the same name grows the same
                // variants on every read, and each variant index gives a different seed.
                long variant = name.hashCode() * 0x9E3779B97F4A7C15L + i;
                TreeGrower.Grown tree = TreeGrower.grow(feature, this.biome, variant, this.ground, this.world);
                if (tree == null || tree.isEmpty()) {
                    continue;
                }
                // Only the first variant that grows is checked against FAR, at the cost of one
                // more growth; if it is positional, the whole feature is given up.
                if (variants.isEmpty() && positional(feature, variant, tree)) {
                    // A shape that changes with position cannot be stamped as a template.
                    return null;
                }
                int logCount = 0;
                int leafCount = 0;
                int height = 0;
                for (int b = 0; b < tree.states().size(); ++b) {
                    BlockState state = tree.states().get(b);
                    // Blocks are counted by their block's default state, so states that differ
                    // only in their properties count as one block.
                    BlockState plain = state.getBlock().defaultBlockState();
                    all.merge(plain, 1, Integer::sum);
                    // Height is the highest block's y plus one.
                    height = Math.max(height, tree.positions().get(b).getY() + 1);
                    if (state.is(BlockTags.LOGS)) {
                        logs.merge(plain, 1, Integer::sum);
                        logCount++;
                    } else if (state.is(BlockTags.LEAVES)) {
                        leaves.merge(plain, 1, Integer::sum);
                        leafCount++;
                    }
                }
                // Under TREE_OR_TALL, a variant lacking logs or leaves must reach TALL, which is 3
                // blocks, and one failing variant rejects the whole feature. ANYTHING accepts any
                // non-empty growth.
                if (accept == Accept.TREE_OR_TALL && (logCount == 0 || leafCount == 0) && height < TALL) {
                    return null;
                }
                TreeTemplate template = TreeTemplate.grown(name + " #" + (i + 1),
                    tree.positions(), tree.states());
                variants.add(template);
                maxRadius = Math.max(maxRadius, template.maxRadius());
            }
            // Every attempt grew nothing.
            if (variants.isEmpty()) {
                return null;
            }
            // The variants are equally likely: three grown variants give cumulative bounds of 1/3,
            // 2/3 and 1, and two give 0.5 and 1.
            double[] cumulative = new double[variants.size()];
            for (int i = 0; i < cumulative.length; ++i) {
                cumulative[i] = (double) (i + 1) / cumulative.length;
            }
            this.grownKinds++;
            // The most common log and leaf name the tree. When no log or no leaf grew, the most
            // common block of all is used for it, so a growth of neither still gets blocks for
            // both.
            BlockState most = mostOf(all);
            BlockState log = mostOf(logs);
            BlockState leaf = mostOf(leaves);
            return new Grown(
                new TreeTemplates.Set(variants.toArray(new TreeTemplate[0]), cumulative, maxRadius),
                log != null ? log : most,
                leaf != null ? leaf : most);
        }

        /**
         * A feature with no readable shape, drawn only from what it grows.
         */
        private List<Weighted> grownOnly(String name, Feature feature) {
            // Grown with any result accepted, since these types have no trunk or foliage placers
            // to read.
            Grown grown = grow(name, feature, Accept.ANYTHING);
            if (grown == null) {
                return List.of();
            }
            // The sizes here are fixed rather than read from the feature; only the blocks and the
            // grown variants come from it.
            ParsedTree plant = new ParsedTree(name, grown.log(), grown.leaves(), 1, 0,
                1.0F, 1, TreeSpecies.Profile.BLOB, null);
            return List.of(new Weighted(plant.grownInto(grown.captures()), 1.0D));
        }

        /**
         * Only a strictly larger count replaces the leader, so ties go to whichever entry the hash
         * map yields first; an empty map gives null.
         */
        private static BlockState mostOf(Map<BlockState, Integer> counts) {
            BlockState most = null;
            int mostCount = 0;
            for (Map.Entry<BlockState, Integer> entry : counts.entrySet()) {
                if (entry.getValue() > mostCount) {
                    most = entry.getKey();
                    mostCount = entry.getValue();
                }
            }
            return most;
        }

        /**
         * A tree of a mod's own feature type: grown where that works, otherwise fitted from the
         * blocks, heights and radii its encoded config names.
         */
        private List<Weighted> foreign(String name, String type, Feature feature) {
            // Growing is tried first, under the stricter acceptance. A feature that grows only a
            // short scatter without logs and leaves, or whose shape depends on position, falls
            // through to fitting from its config.
            Grown grown = grow(name, feature, Accept.TREE_OR_TALL);
            if (grown != null) {
                this.foreignKinds++;
                ParsedTree tree = new ParsedTree(name, grown.log(), grown.leaves(), 1, 0,
                    1.0F, 1, TreeSpecies.Profile.BLOB, null);
                return List.of(new Weighted(tree.grownInto(grown.captures()), 1.0D));
            }
            // The feature is encoded whole, its config included, through the direct codec.
            JsonObject config = encode(Feature.DIRECT_CODEC, feature);
            if (config == null) {
                return List.of();
            }
            List<Named> blocks = new ArrayList<>();
            collectBlocks(config, "", blocks);
            // Among blocks tagged as logs, one whose path holds trunk, log or stem is preferred;
            // leaves likewise prefer foliage, leaves or leaf. Without both, the feature grows
            // nothing.
            BlockState log = pick(blocks, state -> state.is(BlockTags.LOGS), "trunk", "log", "stem");
            BlockState leaves = pick(blocks, state -> state.is(BlockTags.LEAVES), "foliage", "leaves", "leaf");
            if (log == null || leaves == null) {
                return List.of();
            }
            JsonElement min = field(config, "min_height");
            JsonElement max = field(config, "max_height");
            JsonElement base = field(config, "base_height");
            double lowest;
            double tallest;
            // The height comes from min_height and max_height if either is present. Otherwise it
            // comes from base_height plus its two random parts, then from height or trunk_height,
            // and otherwise it is 5.
            if (min == null && max == null) {
                if (base != null) {
                    lowest = mean(base, 5.0D);
                    tallest = lowest + mean(field(config, "height_rand_a"), 0.0D)
                        + mean(field(config, "height_rand_b"), 0.0D);
                } else {
                    lowest = mean(field(config, "height", "trunk_height"), 5.0D);
                    tallest = lowest;
                }
            } else {
                // min_height 4 with max_height 8 gives lowest 4, tallest 8 and a typical height of
                // 6; max_height 8 alone gives 8 for both.
                lowest = mean(min, mean(max, 5.0D));
                tallest = Math.max(lowest, mean(max, lowest));
            }
            double height = (lowest + tallest) / 2.0D;
            TreeSpecies.Profile profile = profileOf(config);
            double canopyRadius;
            double canopySpan;
            // Without placer settings, the canopy is sized from the height. At height 6, a blob is
            // 2.7 wide with span 3, a cone is 1.9 wide with span 4.2, and a plate is 3.2 wide and
            // 2 deep.
            switch (profile) {
                case CONE -> {
                    canopyRadius = 1.0D + height * 0.15D;
                    canopySpan = Math.max(3.0D, height * 0.7D);
                }
                case PLATE -> {
                    canopyRadius = 2.0D + height * 0.2D;
                    canopySpan = 2.0D;
                }
                default -> {
                    canopyRadius = 1.5D + height * 0.2D;
                    canopySpan = Math.max(3.0D, height * 0.45D);
                }
            }
            // A named radius replaces the estimate as that radius plus one, so leaves_radius 3
            // gives 4. If it does not parse as an int provider, the fallback of estimate minus one
            // brings back the estimate unchanged.
            JsonElement radius = field(config, "max_leaves_radius", "leaves_radius", "foliage_radius", "radius");
            if (radius != null) {
                canopyRadius = mean(radius, canopyRadius - 1.0D) + 1.0D;
            }
            // The span is overridden the same way: leaf_layers 4 gives a span of 5.
            JsonElement span = field(config, "foliage_height", "leaf_layers", "crown_height");
            if (span != null) {
                canopySpan = mean(span, canopySpan - 1.0D) + 1.0D;
            }
            // A trunk two or more blocks wide adds 1.5 to the radius.
            if (mean(field(config, "trunk_width"), 1.0D) >= 2.0D) {
                canopyRadius += 1.5D;
            }
            this.foreignKinds++;
            // The spread between lowest and tallest is rounded to whole blocks, so 4 to 8 gives 4.
            return List.of(new Weighted(fitted(name, log, leaves, lowest, (int) Math.round(tallest - lowest),
                profile, canopyRadius, canopySpan), 1.0D));
        }

        /** A block found in a config, with the path it was found at. */
        private record Named(String path, BlockState state) {
        }

        /** Every block state a config writes down, with the path it was found at. */
        private void collectBlocks(JsonElement json, String path, List<Named> out) {
            // Arrays pass their path on unchanged, so their elements share the path of the key
            // that holds the array.
            if (json.isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray()) {
                    collectBlocks(element, path, out);
                }
                return;
            }
            if (!json.isJsonObject()) {
                return;
            }
            JsonObject object = json.getAsJsonObject();
            // An object with a string Name is taken as a block state and not searched further, and
            // it is skipped if it does not parse. Other objects are searched key by key, with the
            // path growing by one /key segment per level, as in /trunk_provider/state.
            if (object.get("Name") instanceof JsonPrimitive) {
                BlockState.CODEC.parse(this.ops, object).result()
                    .ifPresent(state -> out.add(new Named(path, state)));
                return;
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                collectBlocks(entry.getValue(), path + "/" + entry.getKey(), out);
            }
        }

        /**
         * The first block passing the test whose path holds a preferred word, else the first block
         * passing the test.
         */
        private static BlockState pick(List<Named> blocks, Predicate<BlockState> test, String... preferred) {
            BlockState first = null;
            for (Named named : blocks) {
                // A block failing the tag test is ignored, even if its path holds a preferred
                // word.
                if (!test.test(named.state())) {
                    continue;
                }
                // Preferred words match as substrings anywhere in the path, so the first passing
                // block whose path holds any of them wins.
                for (String word : preferred) {
                    if (named.path().contains(word)) {
                        return named.state();
                    }
                }
                // The first passing block is remembered as the answer for when no path holds a
                // preferred word.
                if (first == null) {
                    first = named.state();
                }
            }
            return first;
        }

        /** The first field with any of the names, searched breadth-first through the config. */
        private static JsonElement field(JsonObject config, String... names) {
            // Breadth-first means the shallowest match wins: a min_height at the top level beats
            // one nested inside a placer. Within one object, the names are tried in the order
            // given.
            ArrayDeque<JsonObject> queue = new ArrayDeque<>();
            queue.add(config);
            while (!queue.isEmpty()) {
                JsonObject object = queue.poll();
                for (String name : names) {
                    if (object.has(name)) {
                        return object.get(name);
                    }
                }
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value.isJsonObject()) {
                        queue.add(value.getAsJsonObject());
                    } else if (value.isJsonArray()) {
                        // Objects inside arrays are searched too; primitives and nested arrays
                        // inside arrays are not.
                        for (JsonElement element : value.getAsJsonArray()) {
                            if (element.isJsonObject()) {
                                queue.add(element.getAsJsonObject());
                            }
                        }
                    }
                }
            }
            // Null when no object at any depth has any of the names.
            return null;
        }

        /** The lowercase words of an id. */
        private static Set<String> words(String id) {
            Set<String> words = new HashSet<>();
            for (String word : id.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
            return words;
        }

        private static boolean anyOf(Set<String> words, Set<String> wanted) {
            for (String word : wanted) {
                if (words.contains(word)) {
                    return true;
                }
            }
            return false;
        }

        private WorldGenLevel emptyWorld() {
            // Created on first use and reused for every provider sampled during this read.
            if (this.emptyWorld == null) {
                this.emptyWorld = TreeGrower.emptyWorld(this.random, this.world);
            }
            return this.emptyWorld;
        }

        /** The state a provider gives most often over a few samples. */
        private BlockState state(BlockStateProvider provider) {
            Map<BlockState, Integer> seen = new HashMap<>();
            BlockState best = null;
            int bestCount = 0;
            // Takes 32 draws from the provider at the origin. The state drawn most often wins, and
            // ties go to the state that reached the winning count first.
            for (int i = 0; i < 32; ++i) {
                BlockState state;
                try {
                    state = provider.getState(emptyWorld(), this.random, BlockPos.ZERO);
                } catch (RuntimeException unusable) {
                    // A provider that throws ends the sampling with the best state so far, which
                    // is null if it threw on the first draw.
                    return best;
                }
                int count = seen.merge(state, 1, Integer::sum);
                if (count > bestCount) {
                    best = state;
                    bestCount = count;
                }
            }
            return best;
        }

        private <T> JsonObject encode(Codec<T> codec, T value) {
            // Null when encoding fails or gives something other than a JSON object.
            return codec.encodeStart(this.ops, value)
                .result()
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .orElse(null);
        }

        /** The average an int provider samples, a constant if it is one. */
        private double mean(JsonElement json, double fallback) {
            if (json == null) {
                return fallback;
            }
            // Parsed as an int provider and averaged over SAMPLES draws from the shared random.
            // JSON that does not parse as one gives the fallback, just as a missing field does.
            return IntProviders.CODEC.parse(this.ops, json).result()
                .map(provider -> {
                    double sum = 0.0D;
                    for (int i = 0; i < SAMPLES; ++i) {
                        sum += provider.sample(this.random);
                    }
                    return sum / SAMPLES;
                })
                .orElse(fallback);
        }

        private static String string(JsonObject json, String name) {
            JsonElement value = json.get(name);
            // A missing or non-primitive field reads as the empty string, which matches no case in
            // the switches that use this.
            return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
        }

        private static int integer(JsonObject json, String name, int fallback) {
            JsonElement value = json.get(name);
            // A missing or non-primitive field gives the fallback.
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
        }

        private static double number(JsonObject json, String name, double fallback) {
            JsonElement value = json.get(name);
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback;
        }
    }
}
