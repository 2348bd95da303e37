package mobius.seedrenderer.dh;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.material.MaterialSystem;
import net.minecraft.world.level.levelgen.material.condition.MaterialCondition;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.synth.Noise;

/**
 * A reading of what the world's own surface rule says on the ground, one compiled rule per biome, so the ground can
 * be painted the way the rule says rather than from tables.
 */
public final class BiomeSurfaces {
    /** The namespace of the game's own biomes. */
    private static final String VANILLA = "minecraft";

    private BiomeSurfaces() {
    }

    /** A `bandlands` result: the block comes from the badlands colour bands. */
    private static final Object BANDS = new Object();

    /** Everything the read makes, written once and swapped whole, read by every paint of every thread. */
    private static volatile Map<ResourceKey<Biome>, Rule> read = Map.of();

    /** The stone depth below assumed when asking for the surface blocks of a column. */
    public static final int DEEP = 256;

    public static boolean covers(Holder<Biome> biome) {
        // False for a biome without a key and for a biome that has no reading.
        return biome.unwrapKey().map(read::containsKey).orElse(false);
    }

    public static Rule ruleFor(Holder<Biome> biome) {
        // Null for a biome without a key and for a biome that has no reading.
        return biome.unwrapKey().map(read::get).orElse(null);
    }

    /** Read the world's own surface rule down to one answer per biome of it. {@code vanillaRule} is the game's
     * unmodified rule, used to tell a data pack's rewrite of it apart, or {@code null} if unknown, which treats the
     * world's rule as a rewrite. */
    public static void read(
            RegistryAccess access,
            NoiseGeneratorSettings settings,
            RandomState randomState,
            Iterable<Holder<Biome>> biomes,
            int minY,
            int height,
            MaterialRule vanillaRule) {
        long startedAt = System.nanoTime();
        RegistryOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
        JsonElement rule = MaterialRule.DIRECT_CODEC
                .encodeStart(ops, settings.materialRule().value())
                .resultOrPartial((problem) -> SeedRenderer.LOGGER.warn(
                        "Seed Renderer could not read this world's surface rule: {}", problem))
                .orElse(null);
        // When the rule cannot be encoded, the earlier readings stay as they were.
        if (rule == null) {
            return;
        }
        JsonElement vanilla = vanillaRule == null
                ? null
                : MaterialRule.DIRECT_CODEC
                        .encodeStart(ops, vanillaRule)
                        .result()
                        .orElse(null);
        // When the vanilla rule cannot be encoded, the world's rule counts as a rewrite.
        boolean rewritten = vanilla == null || !vanilla.equals(rule);

        // One compiler serves every biome in the pass, so its caches, the node count and the
        // unknown types add up across biomes.
        Compiler compiler = new Compiler(
                access, ops, randomState, minY, height, settings.seaLevel());
        /* Starts from the earlier readings, so biomes not in this pass keep theirs. */
        Map<ResourceKey<Biome>, Rule> next = new HashMap<>(read);
        int readCount = 0;
        int rewrittenVanilla = 0;
        int skipped = 0;
        for (Holder<Biome> biome : biomes) {
            Optional<ResourceKey<Biome>> key = biome.unwrapKey();
            if (key.isEmpty()) {
                continue;
            }
            // Each biome in this pass loses its earlier reading before it is compiled again. A
            // biome that now throws, gives no answer, or is a vanilla biome under an unrewritten
            // rule falls back to the tables instead of keeping an out-of-date reading.
            next.remove(key.get());
            boolean isVanilla = VANILLA.equals(
                    key.get().identifier().getNamespace());
            Node root;
            try {
                /* An empty answer leaves the biome to the tables; a throw means the rule was read wrongly, so the
                 * biome is left unread rather than given a wrong answer. */
                root = compiler.rule(rule, biome);
            } catch (RuntimeException broken) {
                SeedRenderer.LOGGER.warn(
                        "Seed Renderer could not read the ground of {}: {}",
                        key.get().identifier(),
                        broken.toString());
                continue;
            }
            // An empty answer counts as skipped. A throw above counts neither as read nor as
            // skipped.
            if (root == null) {
                skipped++;
                continue;
            }
            /* The game's own biomes are only taken from the rule when a data pack rewrote it. */
            if (isVanilla) {
                // The vanilla biome was already removed from the map above, so skipping it here
                // leaves it to the tables.
                if (!rewritten) {
                    continue;
                }
                rewrittenVanilla++;
            }
            next.put(key.get(), new Rule(root, randomState.surfaceSystem()));
            readCount++;
        }
        // The whole map is published with one volatile write and never changed after that.
        // Painting threads see either the old map or the new one, never a half-built one.
        BiomeSurfaces.read = next;
        // Nothing is logged when the pass read no biome and skipped none.
        if (readCount > 0 || skipped > 0) {
            SeedRenderer.LOGGER.info(
                    "Seed Renderer read the ground of {} biomes from the world's surface rule{} ({} nodes, {} noises) in {} ms{}{}",
                    readCount,
                    rewrittenVanilla > 0
                            ? ", " + rewrittenVanilla + " of them vanilla's rewritten by a data pack"
                            : "",
                    compiler.nodes,
                    compiler.noises.size(),
                    (System.nanoTime() - startedAt) / 1_000_000L,
                    skipped > 0
                            ? "; " + skipped + " left to the tables"
                            : "",
                    compiler.unknown.isEmpty()
                            ? ""
                            : "; types not understood: " + compiler.unknown);
        }
    }

    /**
     * The two surface blocks a biome's rule answers: what is on top, and what is underneath it, and whether the top
     * comes from the badlands bands.
     */
    public static final class Cover {
        public BlockState top;
        public BlockState filler;
        public boolean banded;
    }

    /**
     * A biome's reading of the rule: the compiled answer, and the {@link MaterialSystem} that answers its depth
     * questions.
     */
    public static final class Rule {
        private final Node root;

        private final MaterialSystem system;

        /* One context per thread, since a rule is asked from several threads at once. */
        private final ThreadLocal<Context> contexts = ThreadLocal.withInitial(Context::new);

        Rule(Node root, MaterialSystem system) {
            this.root = root;
            this.system = system;
        }

        /** Fills {@code out} with the top and filler blocks of a column; false when the rule gives no top. */
        public boolean cover(Holder<Biome> biome, int x, int surfaceY, int z, int waterHeight, Cover out) {
            Context context = contexts.get();
            // begin must come before at. It clears the per-column caches that a reused context
            // would otherwise carry over from the previous column.
            context.begin(system, biome, x, z, waterHeight);

            /* The block at the surface, then the one beneath it. */
            context.at(surfaceY, 1, DEEP);
            // Both asks share one begin, so the column's surface depth and secondary value are
            // computed at most once for the pair. The top is asked with stone depth 1 and the
            // filler one block lower with stone depth 2.
            Object top = root == null ? null : root.apply(context);
            context.at(surfaceY - 1, 2, DEEP);
            Object under = root == null ? null : root.apply(context);

            // With a banded top, out.top stays null, yet the method still returns true because the
            // marker is not null.
            out.banded = top == BANDS;
            out.top = top instanceof BlockState state ? state : null;
            out.filler = under instanceof BlockState state ? state : null;
            return top != null;
        }

        /**
         * The block the rule puts at one position with the given stone depths, or {@code null} when it gives no
         * block there.
         */
        public BlockState blockAt(
                Holder<Biome> biome, int x, int y, int z, int stoneDepthAbove, int stoneDepthBelow, int waterHeight) {
            if (root == null) {
                return null;
            }
            Context context = contexts.get();
            context.begin(system, biome, x, z, waterHeight);
            // A badlands marker is not a block state, so it gives null here.
            context.at(y, stoneDepthAbove, stoneDepthBelow);
            return root.apply(context) instanceof BlockState state
                    ? state
                    : null;
        }
    }

    // A compiled rule, which answers null when it has nothing to say about the position.
    private interface Node {
        Object apply(Context context);
    }

    private interface Test {
        boolean test(Context context);
    }

    /**
     * These two are compared by identity to fold tests while compiling. A lambda that merely
     * returns true or false is not folded.
     */
    private static final Test ALWAYS = (context) -> true;
    private static final Test NEVER = (context) -> false;

    /** What a node asks about the position it is asked about, reused per thread. */
    private static final class Context {
        MaterialSystem system;
        Holder<Biome> biome;
        int x;
        int y;
        int z;
        int stoneDepthAbove;
        int stoneDepthBelow;
        int waterHeight;

        private int surfaceDepth;
        private boolean surfaceDepthKnown;
        private double secondary;
        private boolean secondaryKnown;

        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        void begin(MaterialSystem system, Holder<Biome> biome, int x, int z, int waterHeight) {
            this.system = system;
            this.biome = biome;
            this.x = x;
            this.z = z;
            this.waterHeight = waterHeight;
            // Without these resets, a thread's context would answer with the depth of the last
            // column it painted.
            surfaceDepthKnown = false;
            secondaryKnown = false;
        }

        void at(int y, int stoneDepthAbove, int stoneDepthBelow) {
            this.y = y;
            this.stoneDepthAbove = stoneDepthAbove;
            this.stoneDepthBelow = stoneDepthBelow;
        }

        /** The column's surface depth, computed once per column. */
        int surfaceDepth() {
            if (!surfaceDepthKnown) {
                surfaceDepth = system.getSurfaceDepth(x, z);
                surfaceDepthKnown = true;
            }
            return surfaceDepth;
        }

        /** The column's secondary surface value, computed once per column and only when asked. */
        double secondary() {
            if (!secondaryKnown) {
                secondary = system.getSurfaceSecondary(x, z);
                secondaryKnown = true;
            }
            return secondary;
        }
    }

    /**
     * Compiles the encoded surface rule into nodes for one biome at a time. Names, blocks, noises and randoms are
     * resolved here, once, so the nodes only ask the position they are handed.
     */
    private static final class Compiler {
        private final RegistryAccess access;
        private final RegistryOps<JsonElement> ops;
        private final RandomState randomState;
        private final int minY;
        private final int height;
        private final int seaLevel;

        /* Parsed block states, keyed by the identity of the JSON they were parsed from. */
        private final Map<JsonElement, BlockState> blocks = new IdentityHashMap<>();

        final Map<String, Noise> noises = new HashMap<>();
        private final Map<String, PositionalRandomFactory> randoms = new HashMap<>();
        final Set<String> unknown = new TreeSet<>();

        /**
         * This counts every rule and test visited, so shared parts are counted again for each
         * biome.
         */
        int nodes;

        Compiler(
                RegistryAccess access,
                RegistryOps<JsonElement> ops,
                RandomState randomState,
                int minY,
                int height,
                int seaLevel) {
            this.access = access;
            this.ops = ops;
            this.randomState = randomState;
            this.minY = minY;
            this.height = height;
            this.seaLevel = seaLevel;
        }

        /* Named rules and conditions, encoded once per name rather than once per reference. */
        private final Map<String, JsonElement> named = new HashMap<>();

        /* Looks a named rule up in the registry and encodes it. A miss is not remembered. */
        private JsonElement namedRule(String id) {
            // The "rule " and "condition " prefixes keep the two kinds apart in one map.
            return named.computeIfAbsent(
                    "rule " + id,
                    (key) -> {
                        Identifier location = Identifier.tryParse(id);
                        return location == null
                                ? null
                                : access.lookupOrThrow(Registries.MATERIAL_RULE)
                                        .get(ResourceKey.create(Registries.MATERIAL_RULE, location))
                                        .flatMap(holder -> MaterialRule.DIRECT_CODEC
                                                .encodeStart(ops, holder.value())
                                                .result())
                                        .orElse(null);
                    });
        }

        private JsonElement namedCondition(String id) {
            return named.computeIfAbsent(
                    "condition " + id,
                    (key) -> {
                        Identifier location = Identifier.tryParse(id);
                        return location == null
                                ? null
                                : access.lookupOrThrow(Registries.MATERIAL_CONDITION)
                                        .get(ResourceKey.create(Registries.MATERIAL_CONDITION, location))
                                        .flatMap(holder -> MaterialCondition.DIRECT_CODEC
                                                .encodeStart(ops, holder.value())
                                                .result())
                                        .orElse(null);
                    });
        }

        Node rule(JsonElement json, Holder<Biome> biome) {
            // A bare string names a registered rule, which is encoded and compiled in place.
            if (json != null && json.isJsonPrimitive()) {
                json = namedRule(json.getAsString());
            }
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            nodes++;
            JsonObject rule = json.getAsJsonObject();
            String type = string(rule, "type");
            switch (type) {
                case "minecraft:sequence" -> {
                    JsonElement list = rule.get("sequence");
                    if (list == null || !list.isJsonArray()) {
                        return null;
                    }
                    List<Node> steps = new ArrayList<>();
                    for (JsonElement step : list.getAsJsonArray()) {
                        steps.add(rule(step, biome));
                    }
                    return sequence(steps);
                }
                /* TerraBlender's merged rule: the source for the biome's own namespace first, then the base. */
                case "terrablender:merged" -> {
                    // A biome without a key looks up the empty namespace, which leaves only the
                    // base.
                    String namespace = biome.unwrapKey().map(key -> key.identifier().getNamespace()).orElse("");
                    JsonElement sources = rule.get("sources");
                    List<Node> steps = new ArrayList<>();
                    if (sources != null && sources.isJsonObject()) {
                        steps.add(rule(sources.getAsJsonObject().get(namespace), biome));
                    }
                    steps.add(rule(rule.get("base"), biome));
                    return sequence(steps);
                }
                case "minecraft:condition" -> {
                    Test test = test(rule.get("if_true"), biome);
                    // Biome tests fold to ALWAYS or NEVER while compiling, so a branch for another
                    // biome is cut here and never costs anything while painting.
                    if (test == NEVER) {
                        return null;
                    }
                    Node then = rule(rule.get("then_run"), biome);
                    // With ALWAYS the condition adds nothing, so the inner node is returned on its
                    // own. With a null inner node the whole condition gives no answer.
                    return then == null || test == ALWAYS
                            ? then
                            : (context) -> test.test(context) ? then.apply(context) : null;
                }
                case "minecraft:block" -> {
                    BlockState result = block(rule.get("result_state"));
                    return result == null ? null : (context) -> result;
                }
                /* The badlands bands are answered with a marker and left to the caller. */
                case "minecraft:bandlands" -> {
                    return (context) -> BANDS;
                }
                // Ore veins give no answer and are not recorded as unknown.
                case "minecraft:ore_vein" -> {
                    return null;
                }
            }
            /* A type not understood is recorded and gives no answer. */
            unknown.add(type);
            return null;
        }

        /** The first step with something to say about the position is the answer. */
        private static Node sequence(List<Node> rules) {
            // This strips the list it is given. The callers always pass a list of their own.
            rules.removeIf(Objects::isNull);
            if (rules.isEmpty()) {
                return null;
            }
            // A single step is returned as it is, without a wrapping loop.
            if (rules.size() == 1) {
                return rules.get(0);
            }
            Node[] steps = rules.toArray(new Node[0]);
            return (context) -> {
                for (Node step : steps) {
                    Object value = step.apply(context);
                    if (value != null) {
                        return value;
                    }
                }
                return null;
            };
        }

        Test test(JsonElement json, Holder<Biome> biome) {
            if (json != null && json.isJsonPrimitive()) {
                json = namedCondition(json.getAsString());
            }
            if (json == null || !json.isJsonObject()) {
                return NEVER;
            }
            nodes++;
            JsonObject test = json.getAsJsonObject();
            switch (string(test, "type")) {
                case "minecraft:biome" -> {
                    JsonElement is = test.get("biome_is");
                    // biome_is may be a single name or an array of them. Entries that are not
                    // strings never match.
                    for (JsonElement name : is == null ? List.<JsonElement>of() : is.isJsonArray() ? is.getAsJsonArray() : List.of(is)) {
                        if (name.isJsonPrimitive() && named(biome, name.getAsString())) {
                            return ALWAYS;
                        }
                    }
                    return NEVER;
                }
                case "minecraft:not" -> {
                    Test inverted = test(test.get("invert"), biome);
                    if (inverted == ALWAYS) {
                        return NEVER;
                    }
                    if (inverted == NEVER) {
                        return ALWAYS;
                    }
                    return context -> !inverted.test(context);
                }
                case "minecraft:noise_threshold" -> {
                    Noise noise = noise(string(test, "noise"));
                    if (noise == null) {
                        return NEVER;
                    }
                    double min = number(test, "min_threshold", Double.NEGATIVE_INFINITY);
                    double max = number(test, "max_threshold", Double.POSITIVE_INFINITY);
                    boolean threeDimensional = bool(test, "is_3d");
                    return (context) -> {
                        double value =
                                threeDimensional ? noise.get(context.x, context.y, context.z) : noise.get(context.x, context.z);
                        // Both bounds are inclusive, and a missing bound leaves that side open.
                        return value >= min && value <= max;
                    };
                }
                case "minecraft:y_above" -> {
                    int anchor = anchor(test.get("anchor"));
                    int depth = integer(test, "surface_depth_multiplier", 0);
                    boolean addStone = bool(test, "add_stone_depth");
                    // For example, an anchor of 63 with a multiplier of 1 and a surface depth of 3
                    // passes once y, plus the stone depth if it is added, reaches 66.
                    return (context) -> context.y + (addStone ? context.stoneDepthAbove : 0)
                            >= anchor + context.surfaceDepth() * depth;
                }
                case "minecraft:water" -> {
                    // A column without water passes the test.
                    int offset = integer(test, "offset", 0);
                    int depth = integer(test, "surface_depth_multiplier", 0);
                    boolean addStone = bool(test, "add_stone_depth");
                    // Integer.MIN_VALUE marks a column with no water.
                    return (context) -> context.waterHeight == Integer.MIN_VALUE
                            || context.y + (addStone ? context.stoneDepthAbove : 0)
                                    >= context.waterHeight + offset + context.surfaceDepth() * depth;
                }
                case "minecraft:stone_depth" -> {
                    int offset = integer(test, "offset", 0);
                    boolean surface = bool(test, "add_surface_depth");
                    int range = integer(test, "secondary_depth_range", 0);
                    // Only "ceiling" measures the stone below. Any other value, including a
                    // missing one, measures the stone above.
                    boolean ceiling = "ceiling".equals(string(test, "surface_type"));
                    return (context) -> {
                        int surfaceDepth = surface ? context.surfaceDepth() : 0;
                        // The secondary value is mapped from [-1, 1] onto [0, range] and
                        // truncated. For example, 0.5 with a range of 6 maps to 4.5, which becomes
                        // 4. With an offset of 0 and a surface depth of 3, stone depths up to 8
                        // then pass.
                        int secondary = range == 0
                                ? 0
                                : (int) Mth.map(context.secondary(), -1.0, 1.0, 0.0, range);
                        int stone = ceiling ? context.stoneDepthBelow : context.stoneDepthAbove;
                        return stone <= 1 + offset + surfaceDepth + secondary;
                    };
                }
                case "minecraft:vertical_gradient" -> {
                    int trueAtOrBelow = anchor(test.get("true_at_and_below"));
                    int falseAtOrAbove = anchor(test.get("false_at_and_above"));
                    /* A random that cannot be found makes the gradient false above its bottom. */
                    PositionalRandomFactory factory = random(string(test, "random_name"));
                    return (context) -> {
                        if (context.y <= trueAtOrBelow) {
                            return true;
                        }
                        if (context.y >= falseAtOrAbove || factory == null) {
                            return false;
                        }
                        // The chance falls linearly between the two anchors. With true at 0 and
                        // false at 5, y = 2 gives a chance of 0.6. The random comes from the
                        // position, so the same position always gets the same answer.
                        double chance =
                                Mth.map(context.y, trueAtOrBelow, falseAtOrAbove, 1.0, 0.0);
                        return factory.at(context.x, context.y, context.z).nextFloat() < chance;
                    };
                }
                case "minecraft:temperature" -> {
                    // The position object belongs to this thread's context and is reused for every
                    // ask.
                    return (context) -> context.biome.value()
                            .coldEnoughToSnow(context.pos.set(context.x, context.y, context.z), seaLevel);
                }
                case "minecraft:hole" -> {
                    // A column whose surface depth is zero or less counts as a hole.
                    return (context) -> context.surfaceDepth() <= 0;
                }
                /* Every position asked about here is at or below the surface being painted. */
                case "minecraft:above_preliminary_surface" -> {
                    // This test always passes, so a condition on it folds to its inner rule.
                    return ALWAYS;
                }
                case "minecraft:steep" -> {
                    // A rule behind a steep test is cut while compiling, since the condition
                    // around it folds to no answer.
                    return NEVER;
                }
            }
            unknown.add(string(test, "type"));
            return NEVER;
        }

        /* A vertical anchor: absolute, or relative to the build limits; anything else is the bottom. */
        private int anchor(JsonElement json) {
            // A missing or malformed anchor falls to the bottom of the world.
            if (json == null || !json.isJsonObject()) {
                return minY;
            }
            JsonObject anchor = json.getAsJsonObject();
            if (anchor.has("absolute")) {
                return anchor.get("absolute").getAsInt();
            }
            if (anchor.has("above_bottom")) {
                return minY + anchor.get("above_bottom").getAsInt();
            }
            if (anchor.has("below_top")) {
                // For example, with minY -64 and a height of 384 the top block is 319, so
                // below_top 5 gives 314 and above_bottom 5 gives -59.
                return minY + height - 1 - anchor.get("below_top").getAsInt();
            }
            return minY;
        }

        /* Parses an encoded block state once per JSON element. */
        private BlockState block(JsonElement json) {
            if (json == null) {
                return null;
            }
            return blocks.computeIfAbsent(
                    json,
                    (state) -> BlockState.CODEC
                            .parse(ops, state)
                            .result()
                            .orElse(null));
        }

        private static boolean named(Holder<Biome> biome, String id) {
            // A leading "#" names a biome tag instead of a single biome.
            boolean tag = id.startsWith("#");
            Identifier location = Identifier.tryParse(tag ? id.substring(1) : id);
            if (location == null) {
                return false;
            }
            return tag
                    ? biome.is(TagKey.create(Registries.BIOME, location))
                    : biome.is(location);
        }

        /* Noises by name, looked up once in the random state; a name that cannot be found gives null. */
        private Noise noise(String id) {
            return noises.computeIfAbsent(
                    id,
                    (name) -> {
                        Identifier location = Identifier.tryParse(name);
                        if (location == null) {
                            return null;
                        }
                        // An unknown noise throws. That becomes null, which computeIfAbsent does
                        // not store, so it is looked up again on the next reference.
                        try {
                            return randomState.getOrCreateNoise(ResourceKey.create(Registries.NOISE, location));
                        } catch (RuntimeException missing) {
                            return null;
                        }
                    });
        }

        private PositionalRandomFactory random(String id) {
            return randoms.computeIfAbsent(
                    id,
                    (name) -> {
                        Identifier location = Identifier.tryParse(name);
                        return location == null ? null : randomState.getOrCreateRandomFactory(location);
                    });
        }

        private static String string(JsonObject object, String key) {
            JsonElement value = object.get(key);
            // A missing type, noise or random name reads as the empty string.
            return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
        }

        private static int integer(JsonObject object, String key, int fallback) {
            JsonElement value = object.get(key);
            // A value that is present but not a number throws here. The throw reaches the catch in
            // read and leaves the whole biome unread.
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
        }

        private static double number(JsonObject object, String key, double fallback) {
            JsonElement value = object.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback;
        }

        private static boolean bool(JsonObject object, String key) {
            JsonElement value = object.get(key);
            return value != null && value.isJsonPrimitive() && value.getAsBoolean();
        }
    }
}
