package mobius.seedrenderer.dh;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.TickPriority;

/**
 * Grows trees and other features into memory, with no world around them: they are played through a
 * stand-in level, and the blocks they placed are handed back.
 *
 * <p>{@link Space} keeps what was placed, over a {@link Terrain} that answers for everything else.
 */
final class TreeGrower
{
    /**
     * What the feature left standing, as two lists that run side by side.
     */
    record Grown(List<BlockPos> positions, List<BlockState> states)
    {
        /** Nothing was left standing. */
        boolean isEmpty()
        {
            return this.positions.isEmpty();
        }
    }

    /**
     * The grounds a feature is tried on next when the given ground grows nothing.
     */
    private static final BlockState[] GROUNDS = {
            Blocks.GRASS_BLOCK.defaultBlockState(),
            Blocks.SAND.defaultBlockState(),
            Blocks.MUD.defaultBlockState(),
            Blocks.MOSS_BLOCK.defaultBlockState(),
            Blocks.NETHERRACK.defaultBlockState(),
            Blocks.CRIMSON_NYLIUM.defaultBlockState(),
            Blocks.WARPED_NYLIUM.defaultBlockState(),
            Blocks.SOUL_SOIL.defaultBlockState(),
            Blocks.END_STONE.defaultBlockState(),
            Blocks.SNOW_BLOCK.defaultBlockState()
    };

    /**
     * The world a feature is grown for: its generator, its build height, its level and its server level.
     */
    record World(ChunkGenerator generator, int minY, int height, Level level, ServerLevel server)
    {
    }

    /**
     * The ground under a feature, as far as the feature will look at it: a block by its coordinate, and the
     * height of a surface by its name.
     */
    interface Terrain
    {
        BlockState at(int x, int y, int z);

        int surface(Heightmap.Types type, int x, int z);
    }

    /**
     * A flat terrain: the given ground below y 0, air from y 0 up, and every surface at 0.
     */
    private static Terrain floor(BlockState ground)
    {
        return new Terrain()
        {
            @Override
            public BlockState at(int x, int y, int z)
            {
                // Ground fills y -1 and below, and air starts at y 0.
                return y < 0 ? ground : Blocks.AIR.defaultBlockState();
            }

            @Override
            public int surface(Heightmap.Types type, int x, int z)
            {
                return 0;
            }
        };
    }

    /**
     * The failures that have been logged, by name, so that each of them is told once.
     */
    private static final Set<String> FAILURES_LOGGED = ConcurrentHashMap.newKeySet();

    /** How many distinct failures are logged at most. */
    private static final int FAILURES_TOLD = 5;

    private TreeGrower()
    {
    }

    /**
     * Grows the feature into memory at the origin, or yields nothing. A tree that fails in the stand-in
     * world grows nothing; any other feature is tried on the given ground first and then on every other
     * ground in {@link #GROUNDS}.
     *
     * @param ground the block the feature stands on, or null
     */
    static Grown grow(Feature<?> feature, Holder<Biome> biome, long seed, BlockState ground, World world)
    {
        return grow(feature, biome, seed, ground, world, BlockPos.ZERO);
    }

    /**
     * Grows the feature into memory at the given origin, on a floor it can grow on.
     */
    static Grown grow(Feature<?> feature, Holder<Biome> biome, long seed, BlockState ground, World world,
            BlockPos origin)
    {
        if (feature instanceof TreeFeature treeFeature)
        {
            try
            {
                return growTree(treeFeature, RandomSource.create(seed), biome, world);
            }
            catch (RuntimeException | StackOverflowError | LinkageError e)
            {
                // A tree that throws is not retried on other grounds.
                return null;
            }
        }

        // A null or air ground is skipped, and the feature goes straight to the list of grounds.
        if (ground != null && !ground.isAir())
        {
            Grown grown = growFeature(feature, biome, ground, RandomSource.create(seed),
                    world, origin);

            if (grown != null && !grown.isEmpty())
            {
                return grown;
            }
        }

        for (BlockState other : GROUNDS)
        {
            // States are compared by identity. A ground that is one of these default states is
            // therefore not tried twice.
            if (other != ground)
            {
                // Each ground gets a fresh source from the same seed, so every attempt draws the
                // same numbers.
                Grown grown = growFeature(feature, biome, other, RandomSource.create(seed),
                        world, origin);

                if (grown != null && !grown.isEmpty())
                {
                    return grown;
                }
            }
        }

        return null;
    }

    /**
     * A stand-in world over nothing but air, with no biome.
     */
    static WorldGenLevel emptyWorld(RandomSource random, World world)
    {
        // With no biome given, every biome question is answered with null.
        return StandIn.level(new Space(floor(Blocks.AIR.defaultBlockState())), random, null, world);
    }

    /**
     * Grows a tree on a grass floor step by step: roots, trunk, foliage, and then its decorators.
     */
    private static Grown growTree(TreeFeature treeFeature, RandomSource random, Holder<Biome> biome, World world)
    {
        Space space = new Space(floor(Blocks.GRASS_BLOCK.defaultBlockState()));
        WorldGenLevel reader = StandIn.level(space, random, biome, world);
        // These draws come from one source in this order. Reordering them changes the tree a given
        // seed grows.
        int trunkHeight = treeFeature.trunkPlacer().getTreeHeight(random);
        int foliageHeight = treeFeature.foliagePlacer().foliageHeight(random, trunkHeight, treeFeature);
        // The radius is drawn for the trunk height less the foliage height. A trunk of 6 with
        // foliage of 3 asks for the radius at 3.
        int foliageRadius = treeFeature.foliagePlacer().foliageRadius(random, trunkHeight - foliageHeight);
        BlockPos origin = BlockPos.ZERO;
        BlockPos trunkOrigin = treeFeature.rootPlacer().map(placer -> placer.getTrunkOrigin(origin, random)).orElse(origin);
        Set<BlockPos> rootPositions = new HashSet<>();
        Set<BlockPos> trunkPositions = new HashSet<>();
        Set<BlockPos> foliagePositions = new HashSet<>();
        BiConsumer<BlockPos, BlockState> rootSetter = (position, state) -> {
            // Placers may hand in a mutable position that they move afterwards, so an immutable
            // copy is kept.
            rootPositions.add(position.immutable());
            space.set(position, state);
        };
        BiConsumer<BlockPos, BlockState> trunkSetter = (position, state) -> {
            trunkPositions.add(position.immutable());
            space.set(position, state);
        };
        FoliagePlacer.FoliageSetter foliageSetter = new FoliagePlacer.FoliageSetter()
        {
            @Override
            public void set(BlockPos position, BlockState state)
            {
                foliagePositions.add(position.immutable());
                space.set(position, state);
            }

            @Override
            public boolean isSet(BlockPos position)
            {
                // Only foliage is asked about, so trunk and roots never count as already set. The
                // position may be mutable; the set matches it by coordinates.
                return foliagePositions.contains(position);
            }
        };

        if (treeFeature.rootPlacer().isPresent())
        {
            try
            {
                treeFeature.rootPlacer().get().placeRoots(reader, rootSetter, random, origin, trunkOrigin,
                        treeFeature);
            }
            catch (RuntimeException e)
            {
                // Decorators then see no roots. Blocks the roots already set stay in the space.
                rootPositions.clear();
            }
        }

        List<FoliagePlacer.FoliageAttachment> attachments =
                treeFeature.trunkPlacer().placeTrunk(reader, trunkSetter, random, trunkHeight, trunkOrigin,
                        treeFeature);

        for (FoliagePlacer.FoliageAttachment attachment : attachments)
        {
            treeFeature.foliagePlacer().createFoliage(reader, foliageSetter, random, treeFeature, trunkHeight,
                    attachment, foliageHeight, foliageRadius);
        }

        // Roots alone do not make a tree.
        if (trunkPositions.isEmpty() && foliagePositions.isEmpty())
        {
            return null;
        }

        if (!treeFeature.decorators().isEmpty())
        {
            // What the decorators place goes straight into the space and is not added to the three
            // position sets.
            TreeDecorator.Context context = new TreeDecorator.Context(reader, space::set, random, trunkPositions,
                    foliagePositions, rootPositions);

            for (TreeDecorator decorator : treeFeature.decorators())
            {
                try
                {
                    // A decorator that fails is skipped, and the ones after it still run.
                    decorator.place(context);
                }
                catch (RuntimeException e)
                {
                }
            }
        }

        return space.grown();
    }

    /**
     * The level that a placement is played through: the terrain, and above it whatever is placed, with
     * the biomes the given function resolves.
     */
    static WorldGenLevel placementLevel(Terrain terrain, World world, RandomSource random,
                                        Function<BlockPos, Holder<Biome>> biomes, long seed)
    {
        return StandIn.level(new Space(terrain), random, biomes, world, seed);
    }

    /**
     * Plays a placed feature into a fresh chunk, seeded the way a chunk's decoration is: from the world
     * seed, the chunk's origin, and the feature's index and step.
     */
    static Grown growPlaced(PlacedFeature feature, int index, int step, Terrain terrain, World world,
            Function<BlockPos, Holder<Biome>> biomes, long seed, int chunkX, int chunkZ)
    {
        Space space = new Space(terrain);
        WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(seed));
        // The decoration seed takes the chunk's block corner. Chunk 3 starts at x 48, and chunk -2
        // at z -32.
        BlockPos position = new BlockPos(chunkX << 4, world.minY(), chunkZ << 4);
        long decorationSeed = random.setDecorationSeed(seed, position.getX(), position.getZ());

        random.setFeatureSeed(decorationSeed, index, step);

        WorldGenLevel level = StandIn.level(space, random, biomes, world, seed);

        try
        {
            feature.place(level, world.generator(), random, position);
        }
        catch (RuntimeException | StackOverflowError | LinkageError e)
        {
            // A feature that cannot be played in memory leaves nothing behind.
            return new Grown(List.of(), List.of());
        }

        // Unlike grown(), this keeps blocks below y 0, since the terrain here is not a floor of
        // ground.
        return space.painted();
    }

    /**
     * Plays an ordered list of placed features into a fresh chunk, as a chunk is decorated: each one gets
     * the random source seeded afresh from the decoration seed and its place in the list.
     *
     * @param features the placed features in the order they are played
     */
    static Grown paint(List<Holder<PlacedFeature>> features, Terrain terrain, World world,
            Function<BlockPos, Holder<Biome>> biomes, long seed, int originChunkX, int originChunkZ)
    {
        Space space = new Space(terrain);
        WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(seed));
        // This origin sits at y 0, while growPlaced() starts at the world's minimum y.
        BlockPos position = new BlockPos(originChunkX << 4, 0, originChunkZ << 4);
        WorldGenLevel level = StandIn.level(space, random, biomes, world, seed);
        long decorationSeed = random.setDecorationSeed(seed, position.getX(), position.getZ());
        int index = 0;

        for (Holder<PlacedFeature> holder : features)
        {
            // The index counts every feature, failed ones too, so a failure does not shift the
            // seeds of the features after it. The step is always 0.
            random.setFeatureSeed(decorationSeed, index++, 0);

            try
            {
                holder.value().place(level, world.generator(), random, position);
            }
            catch (RuntimeException | StackOverflowError | LinkageError e)
            {
                // The first few failing features are logged once each; the chunk goes on without them.
                String feature = holder.unwrapKey().map(key -> key.identifier().toString()).orElse("a feature");

                // The set is shared with build() and growFeature(). Once five names are stored
                // nothing more is logged, and a name already logged is not told again.
                if (FAILURES_LOGGED.size() < FAILURES_TOLD && FAILURES_LOGGED.add(feature))
                {
                    SeedRenderer.LOGGER.info(
                            "Seed Renderer could not paint {} into a chunk in memory ({}); it is left out", feature, e);
                }
            }
        }

        return space.painted();
    }

    /**
     * Plays a whole construction into memory, over the given terrain, and hands back what it placed.
     *
     * @param build plays the construction into the level it is handed
     * @param name  what is built, as it is named in the log
     */
    static Grown build(Consumer<WorldGenLevel> build, Terrain terrain, World world,
            Function<BlockPos, Holder<Biome>> biomes, long seed, RandomSource random, String name)
    {
        Space space = new Space(terrain);

        try
        {
            build.accept(StandIn.level(space, random, biomes, world, seed));
        }
        catch (RuntimeException | StackOverflowError | LinkageError e)
        {
            if (FAILURES_LOGGED.size() < FAILURES_TOLD && FAILURES_LOGGED.add(name))
            {
                SeedRenderer.LOGGER.info("Seed Renderer could not build {} in memory ({}); it is left out", name, e);
            }

            return new Grown(List.of(), List.of());
        }

        return space.painted();
    }

    /**
     * Plays a feature that is not a tree into memory on a flat floor of the given ground.
     *
     * @param ground the block the floor is made of
     */
    private static Grown growFeature(Feature<?> feature, Holder<Biome> biome, BlockState ground,
            RandomSource random, World world, BlockPos origin)
    {
        Space space = new Space(floor(ground));

        try
        {
            WorldGenLevel reader = StandIn.level(space, random, biome, world);

            // A feature that declines to place yields null, so the caller moves on to the next
            // ground.
            if (!feature.place(reader, world.generator(), random, origin))
            {
                return null;
            }
        }
        catch (RuntimeException | StackOverflowError | LinkageError e)
        {
            // The first few failing feature types are logged once each, with where they failed.
            String type = String.valueOf(BuiltInRegistries.FEATURE_TYPE.getKey(feature.codec()));

            if (FAILURES_LOGGED.size() < FAILURES_TOLD && FAILURES_LOGGED.add(type))
            {
                // The stack may be empty, and then no frame is told.
                StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
                SeedRenderer.LOGGER.info(
                        "Seed Renderer could not grow a {} in memory ({}{}); it is drawn from its definition instead",
                        type, e, at == null ? "" : " at " + at);
            }

            return null;
        }

        return space.grown();
    }

    /**
     * The blocks a feature put down, over the terrain beneath them.
     *
     * <p>A queried block is the one that was placed there, where one was, and the terrain's everywhere else.
     */
    private static final class Space
    {
        private final Terrain terrain;
        private final Long2ObjectLinkedOpenHashMap<BlockState> placed = new Long2ObjectLinkedOpenHashMap<>();
        /** The highest non-air block put into each column. */
        private final Long2IntOpenHashMap tops = new Long2IntOpenHashMap();

        Space(Terrain terrain)
        {
            this.terrain = terrain;
            // Integer.MIN_VALUE marks a column in which no non-air block has been placed.
            this.tops.defaultReturnValue(Integer.MIN_VALUE);
        }

        BlockState at(BlockPos position)
        {
            BlockState state = this.placed.get(position.asLong());

            if (state != null)
            {
                return state;
            }

            return terrain.at(position.getX(), position.getY(), position.getZ());
        }

        void set(BlockPos position, BlockState state)
        {
            // Air is kept too, so that a removed block hides the terrain beneath it. Putting a key
            // that is already there keeps its first place in the linked map, so the order is that
            // of the first placement.
            this.placed.put(position.asLong(), state);

            // Air does not raise the column's top.
            if (!state.isAir())
            {
                // Columns are keyed by x and z alone, with y fixed at 0.
                long column = BlockPos.asLong(position.getX(), 0, position.getZ());
                // A column's top only ever rises. A later removal does not lower it, so the
                // surface stays above a block that has since been removed.
                this.tops.put(column, Math.max(this.tops.get(column), position.getY()));
            }
        }

        /**
         * Every non-air block that was placed, in the order it was first placed.
         */
        Grown painted()
        {
            List<BlockPos> positions = new ArrayList<>();
            List<BlockState> states = new ArrayList<>();
            ObjectBidirectionalIterator<Long2ObjectMap.Entry<BlockState>> iterator = this.placed.long2ObjectEntrySet().iterator();

            while (iterator.hasNext())
            {
                Long2ObjectMap.Entry<BlockState> entry = iterator.next();

                if (!entry.getValue().isAir())
                {
                    positions.add(BlockPos.of(entry.getLongKey()));
                    states.add(entry.getValue());
                }
            }

            return new Grown(positions, states);
        }

        /** The terrain's surface, or one above the highest block placed in the column if that is higher. */
        int surface(Heightmap.Types type, int x, int z)
        {
            int top = this.tops.get(BlockPos.asLong(x, 0, z));

            // A column with nothing placed keeps the terrain's surface. With the terrain at 0 and
            // a block placed at y 5, the surface is 6.
            return Math.max(terrain.surface(type, x, z), top == Integer.MIN_VALUE ? Integer.MIN_VALUE : top + 1);
        }

        Grown grown()
        {
            List<BlockPos> positions = new ArrayList<>();
            List<BlockState> states = new ArrayList<>();
            ObjectBidirectionalIterator<Long2ObjectMap.Entry<BlockState>> iterator = this.placed.long2ObjectEntrySet().iterator();

            while (iterator.hasNext())
            {
                Long2ObjectMap.Entry<BlockState> entry = iterator.next();
                BlockPos position = BlockPos.of(entry.getLongKey());

                // Only what stands at or above the floor is kept.
                if (position.getY() >= 0 && !entry.getValue().isAir())
                {
                    positions.add(position);
                    states.add(entry.getValue());
                }
            }

            return new Grown(positions, states);
        }
    }

    /**
     * A proxy {@link WorldGenLevel} that answers a known set of questions from its {@link Space}, its
     * biomes and its {@link World}; default methods run as the interface wrote them, and anything else
     * gets an empty answer.
     *
     * <p>Which method is which question is learned once, by calling each of them on the first proxy made.
     */
    private static final class StandIn implements InvocationHandler
    {
        private static volatile Map<Method, Call> calls;

        /** The questions the stand-in level answers. */
        private enum Call
        {
            GET_STATE, GET_FLUID, SET_STATE, SET_STATE_WITH_LIMIT, REMOVE, DESTROY, STATE_AT, FLUID_AT,
            EMPTY, RANDOM, MIN_Y, HEIGHT, MAX_Y, HEIGHTMAP_POS, HEIGHTMAP_Y, BLOCK_ENTITY,
            TYPED_BLOCK_ENTITY, CAN_WRITE, CLIENT_SIDE, SEED, BLOCK_TICKS, FLUID_TICKS, BIOME,
            TICK, CHUNK, BIOME_MANAGER, NOISE_BIOME, REGISTRIES, FEATURE_FLAGS, DIMENSION,
            SERVER_LEVEL, DIFFICULTY, SERVER
        }

        private final Space space;
        private final RandomSource random;
        private final Function<BlockPos, Holder<Biome>> biomes;
        private final World world;
        private final long seed;
        /** While the methods are being learned, the question whose method is being called. */
        private Call learning;
        private final Map<Method, Call> learned = new HashMap<>();

        private StandIn(Space space, RandomSource random, Function<BlockPos, Holder<Biome>> biomes,
                        World world, long seed)
        {
            this.space = space;
            this.random = random;
            this.biomes = biomes;
            this.world = world;
            this.seed = seed;
        }

        static WorldGenLevel level(Space space, RandomSource random, Holder<Biome> biome, World world)
        {
            // A single biome answers for every position. The biome is null when emptyWorld() is
            // the caller, and the seed is 0.
            return level(space, random, (BlockPos position) -> biome, world, 0L);
        }

        static WorldGenLevel level(Space space, RandomSource random, Function<BlockPos, Holder<Biome>> biomes,
                                   World world, long seed)
        {
            StandIn handler = new StandIn(space, random, biomes, world, seed);
            // Every proxy for this interface from this loader shares one proxy class, which is why
            // learned Method objects match across proxies.
            WorldGenLevel level = (WorldGenLevel) Proxy.newProxyInstance(WorldGenLevel.class.getClassLoader(),
                    new Class[] {WorldGenLevel.class}, handler);

            if (calls == null)
            {
                synchronized (StandIn.class)
                {
                    if (calls == null)
                    {
                        // Only the first handler ever learns. The map is shared by every later
                        // proxy, which all have the same proxy class and so the same Method
                        // objects.
                        calls = handler.recognise(level);
                    }
                }
            }

            return level;
        }

        private Map<Method, Call> recognise(WorldGenLevel level)
        {
            BlockPos pos = BlockPos.ZERO;
            BlockState air = Blocks.AIR.defaultBlockState();

            learn(Call.GET_STATE, () -> level.getBlockState(pos));
            learn(Call.GET_FLUID, () -> level.getFluidState(pos));
            learn(Call.SET_STATE, () -> level.setBlock(pos, air, 3));
            learn(Call.SET_STATE_WITH_LIMIT, () -> level.setBlock(pos, air, 3, 512));
            learn(Call.REMOVE, () -> level.removeBlock(pos, false));
            learn(Call.DESTROY, () -> level.destroyBlock(pos, false, null, 512));
            learn(Call.STATE_AT, () -> level.isStateAtPosition(pos, state -> true));
            learn(Call.FLUID_AT, () -> level.isFluidAtPosition(pos, state -> true));
            learn(Call.EMPTY, () -> level.isEmptyBlock(pos));
            learn(Call.RANDOM, level::getRandom);
            learn(Call.MIN_Y, level::getMinY);
            learn(Call.HEIGHT, level::getHeight);
            learn(Call.MAX_Y, level::getMaxY);
            learn(Call.HEIGHTMAP_POS, () -> level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE_WG, pos));
            learn(Call.HEIGHTMAP_Y, () -> level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, 0, 0));
            learn(Call.BLOCK_ENTITY, () -> level.getBlockEntity(pos));
            learn(Call.TYPED_BLOCK_ENTITY, () -> level.getBlockEntity(pos, BlockEntityTypes.BEEHIVE));
            learn(Call.CAN_WRITE, () -> level.ensureCanWrite(pos));
            learn(Call.CLIENT_SIDE, level::isClientSide);
            learn(Call.SEED, level::getSeed);
            learn(Call.BLOCK_TICKS, level::getBlockTicks);
            learn(Call.FLUID_TICKS, level::getFluidTicks);
            learn(Call.BIOME, () -> level.getBiome(pos));
            learn(Call.CHUNK, () -> level.getChunk(0, 0, ChunkStatus.EMPTY, true));
            learn(Call.REGISTRIES, level::registryAccess);
            learn(Call.SERVER_LEVEL, level::getLevel);
            learn(Call.DIFFICULTY, () -> level.getCurrentDifficultyAt(pos));
            learn(Call.SERVER, level::getServer);
            learn(Call.FEATURE_FLAGS, level::enabledFeatures);
            learn(Call.DIMENSION, level::dimensionType);
            learn(Call.BIOME_MANAGER, level::getBiomeManager);
            learn(Call.NOISE_BIOME, () -> level.getUncachedNoiseBiome(0, 0, 0));
            // Every scheduleTick overload, for blocks and for fluids, is the same question.
            learn(Call.TICK, () -> level.scheduleTick(pos, Blocks.AIR, 1));
            learn(Call.TICK, () -> level.scheduleTick(pos, Blocks.AIR, 1, TickPriority.NORMAL));
            learn(Call.TICK, () -> level.scheduleTick(pos, Fluids.WATER, 1));
            learn(Call.TICK, () -> level.scheduleTick(pos, Fluids.WATER, 1, TickPriority.NORMAL));

            // Cleared so that this first proxy answers like any other once it is handed back.
            this.learning = null;
            // Copied into an immutable map so that other threads can read it through the volatile
            // field without locking.
            return Map.copyOf(this.learned);
        }

        private void learn(Call call, Runnable ask)
        {
            this.learning = call;

            try
            {
                ask.run();
            }
            catch (RuntimeException e)
            {
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            if (this.learning != null)
            {
                // The first question a method is called for is the one it answers from then on, so
                // a method reached by two learn calls keeps the earlier one. The default body is
                // not run here, so only the method the call lands on is recorded, never methods it
                // would call.
                this.learned.putIfAbsent(method, this.learning);
                // While learning, every call gets the empty answer, so nothing is read from the
                // space or the world.
                return nothing(method.getReturnType());
            }

            // Here calls is always set, since level() fills it before any proxy is handed out, and
            // the learning handler returns above until it has finished.
            Call call = calls.get(method);

            if (call != null)
            {
                return this.answer(call, args);
            }

            switch (method.getName())
            {
                case "hashCode":
                    // Object's methods are never learned, so the proxy keeps identity equality and
                    // hashing.
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "SeedGen's stand-in world";
            }

            if (method.isDefault())
            {
                // Default methods run as the interface wrote them, on top of the answers above.
                return InvocationHandler.invokeDefault(proxy, method, args);
            }

            // Anything else gets an empty answer, logged once per method name.
            if (UNANSWERED.add(method.getName()))
            {
                SeedRenderer.LOGGER.info(
                        "Seed Renderer's stand-in world has no answer for {}, so a feature asking for it grows from its parameters instead",
                        method.getName());
            }

            return nothing(method.getReturnType());
        }

        private static final Set<String> UNANSWERED = ConcurrentHashMap.newKeySet();

        private Object answer(Call call, Object[] args)
        {
            return switch (call)
            {
                case GET_STATE -> this.space.at((BlockPos) args[0]);
                case GET_FLUID -> this.space.at((BlockPos) args[0]).getFluidState();
                case STATE_AT -> ((Predicate<BlockState>) args[1]).test(this.space.at((BlockPos) args[0]));
                case FLUID_AT -> ((Predicate<FluidState>) args[1]).test(this.space.at((BlockPos) args[0]).getFluidState());
                case EMPTY -> this.space.at((BlockPos) args[0]).isAir();
                case SET_STATE, SET_STATE_WITH_LIMIT ->
                {
                    // Kept in the space, and always reported as placed.
                    this.space.set((BlockPos) args[0], (BlockState) args[1]);
                    // The flags and update limit are ignored. The call always succeeds.
                    yield true;
                }
                case REMOVE, DESTROY ->
                {
                    // Air is written rather than the entry removed, so the terrain beneath stays
                    // hidden.
                    this.space.set((BlockPos) args[0], Blocks.AIR.defaultBlockState());
                    yield true;
                }
                case RANDOM -> this.random;
                case MIN_Y -> this.world.minY();
                case HEIGHT -> this.world.height();
                // For a minY of -64 and a height of 384, this gives 319.
                case MAX_Y -> this.world.minY() + this.world.height() - 1;
                case HEIGHTMAP_POS ->
                {
                    BlockPos pos = (BlockPos) args[1];
                    // The first argument is the heightmap type and the second the position. Only
                    // its x and z are used.
                    yield new BlockPos(pos.getX(), this.space.surface((Heightmap.Types) args[0], pos.getX(), pos.getZ()), pos.getZ());
                }
                case HEIGHTMAP_Y -> this.space.surface((Heightmap.Types) args[0], (Integer) args[1], (Integer) args[2]);
                case BLOCK_ENTITY -> null;
                case TYPED_BLOCK_ENTITY -> Optional.empty();
                case CAN_WRITE -> true;
                case CLIENT_SIDE -> false;
                case SEED -> this.seed;
                // Scheduled ticks here go into lists that keep nothing.
                case BLOCK_TICKS, FLUID_TICKS -> BlackholeTickAccess.emptyLevelList();
                case BIOME -> this.biomes.apply((BlockPos) args[0]);
                // Scheduled ticks are dropped: nothing would ever run them.
                case TICK -> null;
                // Another chunk is an empty one, with the biome at its corner, when there is a level to make it in.
                case CHUNK ->
                    this.world.level() == null ? null : new EmptyLevelChunk(this.world.level(), new ChunkPos((Integer) args[0], (Integer) args[1]), this.biomes.apply(new BlockPos((Integer) args[0] << 4, 0, (Integer) args[1] << 4)));
                // Biomes by quart coordinates, resolved at the block the quart starts at.
                case BIOME_MANAGER ->
                    new BiomeManager((quartX, quartY, quartZ) -> this.biomes.apply(new BlockPos(QuartPos.toBlock(quartX), QuartPos.toBlock(quartY), QuartPos.toBlock(quartZ))), this.seed);
                case NOISE_BIOME -> this.biomes.apply(new BlockPos(QuartPos.toBlock((Integer) args[0]), QuartPos.toBlock((Integer) args[1]), QuartPos.toBlock((Integer) args[2])));
                case REGISTRIES -> this.world.level() == null ? null : this.world.level().registryAccess();
                case FEATURE_FLAGS -> this.world.level() == null ? FeatureFlags.DEFAULT_FLAGS : this.world.level().enabledFeatures();
                case DIMENSION -> this.world.level() == null ? null : this.world.level().dimensionType();
                case SERVER_LEVEL -> this.world.server();
                // The difficulty is fixed at normal, with zero day time, zero inhabited time and
                // zero moon brightness.
                case DIFFICULTY -> new DifficultyInstance(Difficulty.NORMAL, 0L, 0L, 0.0F);
                case SERVER -> this.world.server() == null ? null : this.world.server().getServer();
            };
        }

        /**
         * The empty answer for a return type: null for objects and void, false or zero for primitives.
         */
        private static Object nothing(Class<?> type)
        {
            // Objects, boxed types and void all get null.
            if (!type.isPrimitive() || type == void.class)
            {
                return null;
            }

            if (type == boolean.class)
            {
                return false;
            }

            if (type == long.class)
            {
                return 0L;
            }

            if (type == float.class)
            {
                return 0.0F;
            }

            if (type == double.class)
            {
                return 0.0D;
            }

            if (type == char.class)
            {
                return (char) 0;
            }

            if (type == byte.class)
            {
                return (byte) 0;
            }

            if (type == short.class)
            {
                return (short) 0;
            }

            // Only int is left by now.
            return 0;
        }
    }
}
