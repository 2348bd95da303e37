/*
 * Distant Horizons asks this generator for LOD sections, and each request runs generate on its
 * pool. A static factory first reads the world basis, loads the template and feature tables, reads
 * the surface, tree, painted-chunk and feature-site inputs, probes the terrain shape and builds
 * one instance. generate picks one of three column builders (Nether, End or Overworld-style) and
 * writes each column bottom up through a per-thread ColumnWriter, which flushes it into the
 * section before the section goes to the consumer. Samplers, writers, covers and scratch arrays
 * are per thread. Block and biome wrappers, palettes and statistics are shared through concurrent
 * maps, a volatile field and atomics.
 */
package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.EDhApiDetailLevel;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.Consumer;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.dev.LevelRetention;
import mobius.seedrenderer.sample.LodNoiseContext;
import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SeedColumnSampler;
import mobius.seedrenderer.sample.TerrainLayers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

/**
 * Builds Distant Horizons LOD sections for a noise-based dimension straight from its generator
 * settings, without generating chunks.
 *
 * <p>Handles the Overworld (surface, water, trees, structures and ocean ice), the Nether (floor
 * and ceiling columns with biome palettes) and the End (floating islands, spikes and features).
 */
public final class SeedWorldGenerator implements IDhApiWorldGenerator {
    /** How many filler blocks sit under the surface block before plain stone begins. */
    private static final int FILLER_DEPTH = 4;

    /** Placed features are read from their exact sites up to this column stride. */
    private static final int EXACT_BERG_STRIDE = 4;

    /** {@code -Dseedrenderer.exactBergs=false} turns the exact placed-feature sites off. */
    private static final boolean EXACT_BERGS = !"false".equalsIgnoreCase(System.getProperty("seedrenderer.exactBergs", "true"));

    /**
     * Debug probe: a nonzero value logs columns whose ground stands more than this many blocks
     * above both columns visited next to them. Zero disables the check entirely.
     */
    private static final int SPIRE_ABOVE_GROUND = Integer.getInteger("seedrenderer.spireHeight", 0);
    /**
     * Counts spire reports. Logging happens only while the count stays at or below 200, so the
     * probe cannot flood the log however many spires it finds.
     */
    private static final AtomicInteger SPIRES_TOLD = new AtomicInteger();

    static {
        // Runs once when the class loads, before any ColumnWriter exists, and tells the writer
        // whether the spire probe is on.
        ColumnWriter.record(SPIRE_ABOVE_GROUND > 0);
    }

    /** Last columns this thread visited for the spire probe: ground, x, z, and the ground before it. */
    private final ThreadLocal<int[]> lastGround = ThreadLocal.withInitial(() -> new int[] {Integer.MIN_VALUE, 0, 0, Integer.MIN_VALUE});

    /**
     * Depth in blocks of the clay-band run drawn under a banded surface. Everything deeper in that
     * column is plain stone.
     */
    private static final int BAND_DEPTH = 24;

    /**
     * Light values used when writing spans: no block light, full sky light of 15 in the open, and
     * 0 for buried ground or water more than 15 blocks deep.
     */
    private static final int BLOCK_LIGHT = 0;
    private static final int SKY_LIGHT = 15;
    private static final int BURIED_LIGHT = 0;

    /**
     * Height of each lit water span. Light under water dims in steps of up to this many blocks
     * rather than block by block.
     */
    private static final int WATER_LIGHT_BAND = 4;

    /** Most terrain layers one column records. */
    private static final int MAX_LAYERS = 6;

    /** Height above the surface at which tree tops are tested for snow. */
    private static final int CANOPY_SNOW_HEIGHT = 6;

    /** Structures are skipped above this detail level. */
    private static final int STRUCTURE_DETAIL_LIMIT = 3;

    /** Log a section-throughput summary this often. */
    private static final int REPORT_EVERY_SECTIONS = 250;
    /**
     * Running totals behind the periodic throughput log: sections finished, columns written, and
     * nanoseconds spent inside generate summed over all threads.
     */
    private static final AtomicLong TOTAL_SECTIONS = new AtomicLong();
    private static final AtomicLong TOTAL_COLUMNS = new AtomicLong();
    private static final AtomicLong TOTAL_NANOS = new AtomicLong();
    /** When the first section started, to measure wall clock throughput. */
    private static final AtomicLong FIRST_SECTION_AT = new AtomicLong();
    /** Sections currently being generated. */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    /**
     * Highest IN_FLIGHT count seen. It is raised with accumulateAndGet and Math::max, so
     * concurrent updates never lower it.
     */
    private static final AtomicInteger PEAK_IN_FLIGHT = new AtomicInteger();

    /**
     * Fixed for the generator's life. minY and maxY bound every column, and every height passed to
     * the writer is an offset from minY (dh = y - minY).
     */
    private final IDhApiLevelWrapper levelWrapper;
    private final long seed;
    private final int minY;
    private final int maxY;

    /**
     * Counts samplers built across all instances. Only the first build, and any build slower than
     * 200 ms, is logged.
     */
    private static final AtomicInteger SAMPLERS_BUILT = new AtomicInteger();

    /**
     * Created lazily on each thread by the initializer set in the constructor. The grounds,
     * structure covers and Nether and End helpers call samplers.get() in their own initializers,
     * so each of them shares its thread's sampler.
     */
    private final ThreadLocal<SeedColumnSampler> samplers;

    /**
     * Per-thread surface palette and tree canopy. The canopy object is reused from column to
     * column on one thread, so its contents belong only to the column being built.
     */
    private final ThreadLocal<SurfaceBlocks> palettes = ThreadLocal.withInitial(SurfaceBlocks::new);
    private final ThreadLocal<TreeCover.Canopy> canopies = ThreadLocal.withInitial(TreeCover.Canopy::new);
    /**
     * Assigned in the constructor because their initializers need the constructor's arguments:
     * minY, the seed and the structure inputs.
     */
    private final ThreadLocal<AnchorGround> grounds;
    private final ThreadLocal<StructureCover> structureCovers;

    /**
     * Painted chunk templates. Null means no painted columns are drawn in the End or the
     * Overworld.
     */
    private final PaintedChunks.World painted;

    /** Exact feature sites, read per section at fine strides. */
    private final FeatureSites.World placedFeatures;

    /**
     * Frozen-ocean ice source. When it is null, or FrozenOceanIce.ENABLED is false, no ice columns
     * are drawn.
     */
    private final FrozenOceanIce frozenIce;
    /**
     * Per-thread scratch handed to frozenIce.columnAt for every column that carries ice.
     */
    private final ThreadLocal<FrozenOceanIce.Column> iceColumns = ThreadLocal.withInitial(FrozenOceanIce.Column::new);
    private final ThreadLocal<BlockPos.MutableBlockPos> icePositions = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    /** Painted columns are only drawn at this column stride or finer. */
    private static final int PAINT_STRIDE_LIMIT = 4;

    /** The covering call's output slot, owned by the covering call's thread. */
    private final ThreadLocal<int[]> structureBases = ThreadLocal.withInitial(() -> new int[1]);
    /**
     * Scratch for sampler.layeredColumn as (bottom, top) world-Y pairs, with room for MAX_LAYERS
     * layers. Pair 0 is the top layer, which buildColumn draws itself. Higher pairs lie lower and
     * are drawn by addLowerLayers.
     */
    private final ThreadLocal<int[]> layerRuns = ThreadLocal.withInitial(() -> new int[2 * MAX_LAYERS]);
    /**
     * coverFor fills and returns this same object on every call, so a caller must finish with one
     * cover before asking for the next.
     */
    private final ThreadLocal<BiomeSurfaces.Cover> covers = ThreadLocal.withInitial(BiomeSurfaces.Cover::new);

    /** Sea level handed to the biome's snow test. */
    private final int snowSeaLevel;

    /** Reused position for the snow temperature test. */
    private final ThreadLocal<BlockPos.MutableBlockPos> temperaturePositions =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /**
     * One instance each, shared by every thread's StructureCover, EndGround and NetherGround
     * through their initializers.
     */
    private final StructureCover.Sites structureSites = new StructureCover.Sites();
    private final EndFeatures.Cities endCities = new EndFeatures.Cities();
    private final NetherFeatures.Complexes netherComplexes = new NetherFeatures.Complexes();

    /**
     * DH wrappers cached by block state and by biome holder. ConcurrentHashMap.computeIfAbsent
     * runs the factory at most once per key, and close clears both maps.
     */
    private final Map<BlockState, IDhApiBlockStateWrapper> blockWrappers = new ConcurrentHashMap<>();
    private final Map<Holder<Biome>, IDhApiBiomeWrapper> biomeWrappers = new ConcurrentHashMap<>();
    /**
     * Vanilla registries built once per class load. They are used only to find the vanilla
     * material rule that shares the world rule's key.
     */
    private static final HolderLookup.Provider VANILLA_RULES = VanillaRegistries.createWorldLookup();
    /**
     * Namespace whose presence in the world's worldgen registries switches SurfaceBlocks to that
     * namespace's shore rule.
     */
    private static final String LITHOSPHERE_NAMESPACE = "lithosphere";

    /**
     * True when the End's islands are not vanilla's. Every End column is then marched instead of
     * drawn from the island field, and biome reads are not limited by the island value.
     */
    private final boolean stackedEnd;

    /**
     * Block states cached once per generator. blockWrapper turns each one into its DH wrapper on
     * first use.
     */
    private final BlockState waterState = Blocks.WATER.defaultBlockState();
    private final BlockState stoneState = Blocks.STONE.defaultBlockState();
    private final BlockState snowState = Blocks.SNOW_BLOCK.defaultBlockState();
    private final BlockState iceState = Blocks.ICE.defaultBlockState();
    private final BlockState kelpState = Blocks.KELP_PLANT.defaultBlockState();

    private final BlockState endStoneState = Blocks.END_STONE.defaultBlockState();
    private final BlockState obsidianState = Blocks.OBSIDIAN.defaultBlockState();
    private final BlockState netherrackState = Blocks.NETHERRACK.defaultBlockState();
    private final BlockState soulSoilState = Blocks.SOUL_SOIL.defaultBlockState();
    private final BlockState crimsonNyliumState = Blocks.CRIMSON_NYLIUM.defaultBlockState();
    private final BlockState warpedNyliumState = Blocks.WARPED_NYLIUM.defaultBlockState();
    private final BlockState basaltState = Blocks.BASALT.defaultBlockState();
    private final BlockState blackstoneState = Blocks.BLACKSTONE.defaultBlockState();
    private final BlockState lavaState = Blocks.LAVA.defaultBlockState();
    private final BlockState bedrockState = Blocks.BEDROCK.defaultBlockState();
    private final BlockState fireState = Blocks.FIRE.defaultBlockState();
    private final BlockState netherBrickState = Blocks.NETHER_BRICKS.defaultBlockState();

    /** True in the End, whose terrain is floating islands. */
    private final boolean floatingTerrain;

    /** True in the Nether, whose terrain lies between a floor and a ceiling. */
    private final boolean caveTerrain;
    /**
     * The five vanilla Nether biomes as holders from this world's registry. They are filled from
     * netherBiomesOf and tag each vanilla Nether palette.
     */
    private final EnumMap<NetherBiomes, Holder<Biome>> netherBiomes = new EnumMap<>(NetherBiomes.class);
    /**
     * The End biome every End column uses, unless a modded biome is read for that column.
     */
    private final Holder<Biome> endBiome;
    /**
     * Spike layout built from the world seed, used by every End column and by the void check on
     * End sections.
     */
    private final EndSpikes endSpikes;

    /**
     * Per-thread Nether profile scratch, passed both to the structure floor lookup and to
     * NetherColumns.build.
     */
    private final ThreadLocal<NetherColumns.Profile> netherProfiles = ThreadLocal.withInitial(NetherColumns.Profile::new);

    private final ThreadLocal<NetherFeatures.Cover> netherCovers = ThreadLocal.withInitial(NetherFeatures.Cover::new);
    private final ThreadLocal<NetherGround> netherGrounds;
    private final ThreadLocal<EndFeatures.Cover> endCovers = ThreadLocal.withInitial(EndFeatures.Cover::new);
    private final ThreadLocal<EndGround> endGrounds;
    /** Set only when a mod adds biomes to the Nether or End; biomes are then read from the world. */
    private final ThreadLocal<DimensionBiomes> dimensionBiomes;
    /**
     * Shared per thread by all columns of a section. generate sets its blocks and fallback once
     * per section, and its rule and biome per column, and passes it on only for biomes that have
     * their own surface rule.
     */
    private final ThreadLocal<NetherColumns.ReadGround> netherReads = ThreadLocal.withInitial(NetherColumns.ReadGround::new);
    /**
     * Null on every thread when dimensionBiomes is null, that is, when no modded biomes are read.
     * generate passes that null on instead of a tree reader.
     */
    private final ThreadLocal<NetherFeatures.ReadTrees> netherTrees;
    private final ThreadLocal<EndColumns.ReadBiome> endReads;
    /** One palette per modded Nether biome, shared by every thread that requests it. */
    private final Map<Holder<Biome>, NetherColumns.Palette> readNetherPalettes = new ConcurrentHashMap<>();

    /**
     * Stores what the factory prepared and defines every per-thread initializer. Initializers run
     * lazily on each thread's first use, so sampler construction happens on the render threads and
     * not here. The writer height is maxY - minY, for example 384 for minY -64 and maxY 320.
     */
    private SeedWorldGenerator(IDhApiLevelWrapper levelWrapper, long seed,
                               RandomState randomState, NoiseGeneratorSettings settings,
                               BiomeSource biomeSource, int minY, int maxY, boolean floatingTerrain,
                               boolean caveTerrain, TerrainLayers layers, Holder<Biome> endBiome,
                               EndSpikes endSpikes, Map<NetherBiomes, Holder<Biome>> netherBiomes,
                               boolean stackedEnd, boolean readBiomes,
                               ModStructures.World modStructures, PaintedChunks.World painted,
                               FeatureSites.World placedFeatures, FrozenOceanIce frozenIce) {
        this.painted = painted;
        this.placedFeatures = placedFeatures;
        this.frozenIce = frozenIce;
        this.endBiome = endBiome;
        this.endSpikes = endSpikes;
        // Snow tests take sea level from the generator settings here, while column drawing reads
        // sampler.seaLevel().
        this.snowSeaLevel = settings.seaLevel();
        this.levelWrapper = levelWrapper;
        this.seed = seed;
        this.minY = minY;
        this.maxY = maxY;
        int worldHeight = maxY - minY;
        writers = ThreadLocal.withInitial(() -> new ColumnWriter(BLOCK_LIGHT, SKY_LIGHT, worldHeight));
        this.floatingTerrain = floatingTerrain;
        this.caveTerrain = caveTerrain;
        this.netherBiomes.putAll(netherBiomes);
        samplers = ThreadLocal.withInitial(() -> {
            long startedAt = System.nanoTime();
            // Each render thread owns its sampler so noise caches stay contention-free.
            SeedColumnSampler sampler = SeedColumnSampler.create(randomState, settings, biomeSource, layers);
            long ms = (System.nanoTime() - startedAt) / 1_000_000;
            int built = SAMPLERS_BUILT.incrementAndGet();
            // Logs the first sampler built and any that took over 200 ms, with whether terrain
            // density was found and the surface search cell height.
            if (built == 1 || ms > 200) {
                SeedRenderer.LOGGER.info("Seed Renderer built sampler #{} in {}ms (terrain half {}, surface search cell {})",
                        built, ms, sampler.hasTerrainDensity() ? "found" : "ABSENT", sampler.preliminaryCellHeight());
            }
            // The missing-density warning is given only once, for the first sampler built.
            if (built == 1 && !sampler.hasTerrainDensity()) {
                SeedRenderer.LOGGER.warn("Seed Renderer found no cave-free terrain in this world's noise router, neither a terrain/cave split nor a preliminary surface field; distant terrain is scanned from the world ceiling instead, which costs more per column and draws cave mouths as pits");
            }
            return sampler;
        });
        // Each ground helper captures this thread's sampler and palette, so it belongs to the
        // thread that created it.
        grounds = ThreadLocal.withInitial(() -> new AnchorGround(samplers.get(), palettes.get(),
                minY, samplers.get().seaLevel()));
        this.stackedEnd = stackedEnd;
        endGrounds = ThreadLocal.withInitial(() -> new EndGround(samplers.get(), minY, endCities, stackedEnd));
        netherGrounds = ThreadLocal.withInitial(() -> new NetherGround(samplers.get(), minY, maxY, netherComplexes));
        // dimensionBiomes stays null unless modded biomes are read. The netherTrees and endReads
        // initializers then yield null, and generate checks for that null.
        dimensionBiomes = !readBiomes ? null
                : ThreadLocal.withInitial(() -> new DimensionBiomes(samplers.get()));
        netherTrees = ThreadLocal.withInitial(() -> dimensionBiomes == null ? null
                : new NetherFeatures.ReadTrees(netherGrounds.get(), dimensionBiomes.get()));
        endReads = ThreadLocal.withInitial(() -> dimensionBiomes == null ? null
                : new EndColumns.ReadBiome(endGrounds.get(), dimensionBiomes.get()));
        // Per-thread structure cover. All of them share structureSites and modStructures.
        structureCovers = ThreadLocal.withInitial(() -> new StructureCover(samplers.get(), seed, minY,
                samplers.get().seaLevel(), structureSites, modStructures));
    }

    /** Returns null for dimensions that are not noise-based. */
    public static SeedWorldGenerator createOrNull(IDhApiLevelWrapper levelWrapper,
                                                  ServerLevel level) {
        // A null basis means the level's chunk generator is not noise-based. In that case no
        // generator is made and the caller gets null.
        WorldBasis basis = WorldBasis.of(level);
        if (basis == null) {
            SeedRenderer.LOGGER.info("Seed Renderer not overriding {}: {} is not noise-based",
                    level.dimension().identifier(),
                    level.getChunkSource().getGenerator().getClass().getSimpleName());
            return null;
        }
        return createOrNull(levelWrapper, basis);
    }

    /**
     * Loads the static template and feature tables, then reads the per-world inputs in order: the
     * shore rule, surface rules, trees, painted chunks, feature sites, modded biomes, structures
     * and the terrain probes. The probe sampler is separate from the per-thread samplers and
     * serves only these one-off probes.
     */
    public static SeedWorldGenerator createOrNull(IDhApiLevelWrapper levelWrapper, WorldBasis basis) {
        TreeTemplates.load();
        Structures.load();
        EndFeatures.load();
        NetherFeatures.load();
        ServerLevel level = basis.level();
        NoiseBasedChunkGenerator noiseGenerator = basis.generator();
        ChunkGenerator generator = noiseGenerator;
        NoiseGeneratorSettings settings = basis.settings();
        int minY = settings.noiseSettings().minY();
        // The shore rule is set statically in SurfaceBlocks, together with the sea level, before
        // any biome surface is read.
        boolean lithosphere = WorldgenCompat.worldgenNamespaceLoaded(basis.registries(), LITHOSPHERE_NAMESPACE);
        SurfaceBlocks.useLithosphereShores(lithosphere, settings.seaLevel());
        if (lithosphere) {
            SeedRenderer.LOGGER.info("Seed Renderer: Lithosphere detected, using its stony shore rule");
        }
        SeedColumnSampler probe = SeedColumnSampler.create(basis.randomState(), settings, basis.biomeSource());
        boolean end = basis.isEnd();
        boolean nether = basis.isNether();
        // The vanilla material rule of the same name, if this world's rule is a vanilla one.
        MaterialRule vanillaRule = settings.materialRule().unwrapKey()
                .flatMap(key -> VANILLA_RULES.lookup(Registries.MATERIAL_RULE).flatMap(rules -> rules.get(key)))
                .map(Holder::value).orElse(null);
        // Surface rules are read for every biome the source can produce. The vanilla rule goes
        // along only when the world's rule has a key that resolves in the vanilla lookup;
        // otherwise null is passed.
        BiomeSurfaces.read(basis.registries(), settings, basis.randomState(),
                generator.getBiomeSource().possibleBiomes(), minY,
                settings.noiseSettings().height(), vanillaRule);
        // The fifth argument is 64 in the End and sea level plus 8 elsewhere, for example 71 for a
        // sea level of 63.
        BiomeTrees.read(basis.registries(), basis.biomeSource().possibleBiomes(), minY,
                minY + settings.noiseSettings().height(), end ? 64 : settings.seaLevel() + 8,
                generator, basis.anyLevel(), level);
        PaintedChunks.World painted = PaintedChunks.read(basis, generator,
                generator.getBiomeSource().possibleBiomes(), minY,
                settings.noiseSettings().height(), settings.seaLevel(), end);
        FeatureSites.World placedFeatures = FeatureSites.read(generator,
                basis.biomeSource().possibleBiomes(), basis.seed(), minY, settings.seaLevel(),
                new TreeGrower.World(generator, minY, settings.noiseSettings().height(),
                        basis.anyLevel(), level), basis.dimensionName());
        // Biomes are read from the world only in the Nether or the End, and only when the biome
        // source holds modded biomes. Overworld columns always take their biome from the sampler.
        boolean readBiomes = (end || nether)
                && DimensionBiomes.hasModdedBiomes(generator.getBiomeSource());
        if (readBiomes) {
            SeedRenderer.LOGGER.info("Seed Renderer asks the world for the biomes of {}: a mod adds biomes there",
                    basis.dimensionName());
        }
        // Without a live level no modded structures are read, so null is passed on to every
        // structure cover.
        ModStructures.World modStructures = level == null ? null
                : ModStructures.read(level, generator);
        long layerProbeAt = System.nanoTime();
        StringBuilder endShape = new StringBuilder();
        // The island probe runs only in the End. It appends a description of the island shape to
        // endShape, which the log line below prints.
        boolean stackedEnd = end && probe.probeEndNeedsMarching(endShape::append);
        if (end) {
            SeedRenderer.LOGGER.info("Seed Renderer terrain: the End's islands {} ({}, probed in {} ms)",
                    stackedEnd ? "are not vanilla's, so every column is marched for them"
                            : "are vanilla's, drawn from its island field",
                    endShape, (System.nanoTime() - layerProbeAt) / 1_000_000);
        }
        TerrainLayers layers = null;
        // Terrain layers are probed only for an Amplified Overworld. Every other world passes null
        // layers to the samplers.
        if (basis.isOverworld()) {
            boolean amplified = noiseGenerator.generatorSettings().is(NoiseGeneratorSettings.AMPLIFIED);
            long probedAt = System.nanoTime();
            layers = amplified ? probe.probeLayers() : null;
            SeedRenderer.LOGGER.info("Seed Renderer terrain: {} world type, {}{}",
                    amplified ? "Amplified" : "not an Amplified", TerrainLayers.describe(layers),
                    amplified ? " (probed in " + (System.nanoTime() - probedAt) / 1_000_000 + " ms)" : "");
        }
        // maxY is minY plus the noise height. The End and Nether flags come straight from the
        // basis, and the ice reader is built from the same random state and seed.
        SeedWorldGenerator built = new SeedWorldGenerator(levelWrapper, basis.seed(), basis.randomState(), settings,
                basis.biomeSource(), minY, minY + settings.noiseSettings().height(), end, nether, layers,
                basis.registries().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.THE_END),
                EndSpikes.fromSeed(basis.seed()), netherBiomesOf(basis.registries()), stackedEnd, readBiomes,
                modStructures, painted, placedFeatures,
                FrozenOceanIce.read(basis.randomState(), settings, basis.seed()));
        // Set after construction. biomeWrapper reads it to map each biome to the live game's
        // registry.
        built.renderBiomes = basis.renderBiomes();
        return built;
    }

    /** True for biomes in the minecraft namespace, and for biomes without a key. */
    private static boolean vanilla(Holder<Biome> biome) {
        return biome.unwrapKey().map(key -> "minecraft".equals(key.identifier().getNamespace())).orElse(true);
    }

    /**
     * One palette per Nether biome that has no vanilla palette. All three layers are netherrack
     * and the palette carries the biome itself. computeIfAbsent makes every thread share the same
     * palette.
     */
    private NetherColumns.Palette readNetherPalette(Holder<Biome> biome) {
        return readNetherPalettes.computeIfAbsent(biome, key -> {
            IDhApiBlockStateWrapper netherrack = blockWrapper(netherrackState);
            return new NetherColumns.Palette(netherrack, netherrack, netherrack, biomeWrapper(key));
        });
    }

    /**
     * Resolves the five vanilla Nether biomes. getOrThrow throws if any of them is missing from
     * the registry.
     */
    private static Map<NetherBiomes, Holder<Biome>> netherBiomesOf(HolderLookup.Provider registries) {
        HolderLookup.RegistryLookup<Biome> registry = registries.lookupOrThrow(Registries.BIOME);
        EnumMap<NetherBiomes, Holder<Biome>> byBiome = new EnumMap<>(NetherBiomes.class);
        byBiome.put(NetherBiomes.WASTES, registry.getOrThrow(Biomes.NETHER_WASTES));
        byBiome.put(NetherBiomes.SOUL_SAND_VALLEY, registry.getOrThrow(Biomes.SOUL_SAND_VALLEY));
        byBiome.put(NetherBiomes.CRIMSON_FOREST, registry.getOrThrow(Biomes.CRIMSON_FOREST));
        byBiome.put(NetherBiomes.WARPED_FOREST, registry.getOrThrow(Biomes.WARPED_FOREST));
        byBiome.put(NetherBiomes.BASALT_DELTAS, registry.getOrThrow(Biomes.BASALT_DELTAS));
        return byBiome;
    }

    /** Exact surface height of one block column. */
    public int probeSurfaceHeight(int blockX, int blockZ) {
        // Uses the calling thread's sampler at EXACT quality, unlike the STANDARD quality that
        // buildColumn draws with.
        return samplers.get().surfaceHeight(blockX, blockZ, SampleQuality.EXACT);
    }

    /**
     * Results go back as filled data sources rather than as chunks.
     */
    @Override public EDhApiWorldGeneratorReturnType getReturnType() {
        return EDhApiWorldGeneratorReturnType.API_DATA_SOURCES;
    }

    @Override public byte getSmallestDataDetailLevel() {
        // The finest level is block level, where one data column is one block.
        return EDhApiDetailLevel.BLOCK.detailLevel;
    }

    /**
     * Read once per generator. They decide the detail range, the generation step written, and
     * whether sections apply to their children.
     */
    private final boolean fastDistantTerrain = FastDistantTerrain.enabled();

    private final boolean standInTerrain = StandInTerrain.drawsGaps();

    private final ThreadLocal<ColumnWriter> writers;

    /** The Nether's biome palettes, built on first use. */
    private volatile NetherColumns.Palette[] netherPalettes;

    private Registry<Biome> renderBiomes;

    @Override public byte getLargestDataDetailLevel() {
        // In fast mode the coarsest level is FastDistantTerrain's limit. Otherwise it is block
        // level plus the throughput cap. Either value then passes through ExtendedLod.
        byte forThisMode = fastDistantTerrain
                ? FastDistantTerrain.LARGEST_DETAIL_LEVEL
                : (byte) (EDhApiDetailLevel.BLOCK.detailLevel + ThroughputLimits.MAX_DETAIL_ABOVE_BLOCK);
        return ExtendedLod.largestDetailLevel(forThisMode);
    }

    /**
     * Distant Horizons' API validation is skipped for this generator.
     */
    @Override public boolean runApiValidation() { return false; }

    @Override
    public CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ,
                                               int posX, int posZ, byte detailLevel,
                                               IDhApiFullDataSource pooledFullDataSource,
                                               EDhApiDistantGeneratorMode generatorMode,
                                               ExecutorService worldGeneratorThreadPool,
                                               Consumer<IDhApiFullDataSource> resultConsumer) {
        // Runs generate on DH's pool and completes when it returns. An exception thrown there
        // completes the future exceptionally. posX and posZ are used only for request statistics.
        return CompletableFuture.runAsync(
                () -> generate(chunkPosMinX, chunkPosMinZ, posX, posZ, detailLevel,
                        pooledFullDataSource, resultConsumer),
                worldGeneratorThreadPool);
    }

    /** Fills one section, then hands it to the consumer. */
    private void generate(int chunkPosMinX, int chunkPosMinZ, int posX, int posZ, byte detailLevel,
                          IDhApiFullDataSource dataSource,
                          Consumer<IDhApiFullDataSource> resultConsumer) {
        // FIRST_SECTION_AT is set only by the first section to start, through a compare-and-set
        // from 0. The IN_FLIGHT increment is balanced by the finally block, even on failure.
        long startedAt = System.nanoTime();
        FIRST_SECTION_AT.compareAndSet(0, startedAt);
        int flight = IN_FLIGHT.incrementAndGet();
        PEAK_IN_FLIGHT.accumulateAndGet(flight, Math::max);
        recordRequest(posX, posZ, detailLevel);
        try {
            // Every per-thread helper is fetched once per section and reused for all of its
            // columns.
            SeedColumnSampler sampler = samplers.get();
            SurfaceBlocks palette = palettes.get();
            TreeCover.Canopy canopy = canopies.get();
            AnchorGround ground = grounds.get();
            StructureCover structures = structureCovers.get();
            int[] structureBase = structureBases.get();
            int width = dataSource.getWidthInDataColumns();
            // Each data column spans 2^detail blocks. Detail 2 gives a 4-block stride, so a
            // section of width columns covers width * 4 blocks.
            int blocksPerColumn = 1 << detailLevel;
            int originX = chunkPosMinX * 16;
            int originZ = chunkPosMinZ * 16;
            SeedGenConfig.Settings settings = SeedGenConfig.get().settings();
            // Above STRUCTURE_DETAIL_LIMIT, structures are turned off for this section only by
            // copying the settings with structures false. Trees and water features keep their
            // values.
            if (detailLevel > STRUCTURE_DETAIL_LIMIT && settings.structures()) {
                settings = new SeedGenConfig.Settings(false, settings.trees(), settings.waterFeatures());
            }
            // Overworld sections use the three-argument beginSection. End and Nether sections pass
            // false as the extra flag. With structures off, the cover is cleared instead.
            if (settings.structures() && !floatingTerrain && !caveTerrain) {
                structures.beginSection(originX, originZ, width * blocksPerColumn);
            } else if (settings.structures()) {
                structures.beginSection(originX, originZ, width * blocksPerColumn, false);
            } else {
                structures.clear();
            }
            // Exact feature sites are gathered once per section. That happens only when the system
            // property allows it, feature sites exist, trees are on and the stride is at most
            // EXACT_BERG_STRIDE. Otherwise null is passed and columns sample trees without sites.
            FeatureSites.Sites placedSites = EXACT_BERGS && placedFeatures != null
                    && settings.trees()
                    && blocksPerColumn <= EXACT_BERG_STRIDE
                    ? placedFeatures.in(sampler, originX, originZ, width * blocksPerColumn)
                    : null;
            // Air, water and stone wrappers are fetched once per section. blockWrapper caches all
            // the others.
            IDhApiBlockStateWrapper air = DhApi.Delayed.wrapperFactory.getAirBlockStateWrapper();
            IDhApiBlockStateWrapper water = blockWrapper(waterState);
            IDhApiBlockStateWrapper stone = blockWrapper(stoneState);
            int seaLevel = sampler.seaLevel();
            // Casts to DH's core section type, which the writer needs. Any other implementation
            // throws.
            FullDataSourceV2 section = coreSection(dataSource);
            ColumnWriter column = writers.get();
            if (standInTerrain) {
                section.applyToChildren = false;
            }
            // In fast mode the step written depends on the detail level. Otherwise every section
            // is reported as lit.
            column.beginSection(section, fastDistantTerrain
                    ? FastDistantTerrain.stepFor(detailLevel)
                    : EDhApiWorldGenerationStep.LIGHT);
            // Nether branch: per-section setup, then each column picks a palette and draws its
            // floor, ceiling and features through NetherColumns.build.
            if (caveTerrain) {
                IDhApiBlockStateWrapper lava = blockWrapper(lavaState);
                IDhApiBlockStateWrapper bedrock = blockWrapper(bedrockState);
                IDhApiBlockStateWrapper basalt = blockWrapper(basaltState);
                IDhApiBlockStateWrapper fire = blockWrapper(fireState);
                IDhApiBlockStateWrapper brick = blockWrapper(netherBrickState);
                NetherColumns.Palette[] palettes = netherPalettes();
                NetherColumns.Profile profile = netherProfiles.get();
                NetherFeatures.Cover netherCover = netherCovers.get();
                NetherGround netherGround = netherGrounds.get();
                NetherColumns.BlockWrapping netherWrapping = this::blockWrapper;
                DimensionBiomes biomes = dimensionBiomes == null ? null : dimensionBiomes.get();
                // The shared reader gets this section's block wrapping and netherrack fallback
                // once. Only its rule and biome change per column.
                NetherColumns.ReadGround read = netherReads.get();
                read.blocks = netherWrapping;
                read.fallback = blockWrapper(netherrackState);
                NetherFeatures.ReadTrees readTrees = netherTrees.get();
                for (int x = 0; x < width; x++) {
                    for (int z = 0; z < width; z++) {
                        int blockX = originX + x * blocksPerColumn;
                        int blockZ = originZ + z * blocksPerColumn;
                        NetherColumns.ReadGround columnRead = null;
                        NetherFeatures.ReadTrees columnTrees = null;
                        NetherBiomes netherBiome;
                        NetherColumns.Palette columnPalette;
                        // Without modded biomes, the biome comes from the sampler and indexes the
                        // vanilla palettes by ordinal.
                        if (biomes == null) {
                            netherBiome = NetherBiomes.at(sampler, blockX, blockZ);
                            columnPalette = palettes[netherBiome.ordinal()];
                        } else {
                            // With read biomes there are three cases. A biome with its own surface
                            // rule gets a read palette, read trees and rule-driven ground. A
                            // rule-less biome that NetherBiomes recognizes uses its vanilla
                            // palette. Any other biome gets a read palette and read trees but no
                            // rule.
                            Holder<Biome> biome = biomes.at(blockX, blockZ);
                            BiomeSurfaces.Rule rule = BiomeSurfaces.ruleFor(biome);
                            netherBiome = rule == null ? NetherBiomes.of(biome) : null;
                            if (netherBiome != null) {
                                columnPalette = palettes[netherBiome.ordinal()];
                            } else {
                                columnPalette = readNetherPalette(biome);
                                columnTrees = readTrees;
                                if (rule != null) {
                                    read.rule = rule;
                                    read.biome = biome;
                                    columnRead = read;
                                }
                            }
                        }
                        // The structure base comes from the Nether floor as an offset from minY.
                        // It is computed only when a structure covers the column, and MIN_VALUE
                        // from floorOf passes through as no floor. build gets the base back as
                        // world Y.
                        TreeTemplate.Column standing = structures.isEmpty() ? null
                                : structures.coverAt(blockX, blockZ, () -> {
                                    int floor = NetherColumns.floorOf(sampler, profile, blockX, blockZ, minY, maxY);
                                    return floor == Integer.MIN_VALUE ? Integer.MIN_VALUE : floor - minY;
                                }, structureBase);
                        NetherColumns.build(column, sampler, profile, netherGround, netherBiome,
                                netherCover, netherWrapping, settings, seed, blockX, blockZ, minY, maxY,
                                columnPalette, air, lava, bedrock, basalt, fire, brick,
                                columnRead, columnTrees, standing, standing == null ? 0 : structureBase[0] + minY);
                        // Writes this column's spans into the section at data column (x, z).
                        column.flush(section, x, z);
                    }
                }
            } else if (floatingTerrain) {
                // End branch: floating islands, spikes and features, with a whole-section void
                // check first.
                IDhApiBlockStateWrapper endStone = blockWrapper(endStoneState);
                IDhApiBlockStateWrapper obsidian = blockWrapper(obsidianState);
                IDhApiBiomeWrapper endBiome = biomeWrapper(this.endBiome);
                EndFeatures.Cover cover = endCovers.get();
                EndGround endGround = endGrounds.get();
                EndColumns.BlockWrapping wrapping = this::blockWrapper;
                // If no structure touches the section and EndColumns finds it void, nothing is
                // built. Every data column is still flushed.
                boolean empty = structures.isEmpty()
                        && EndColumns.sectionIsVoid(sampler, seed, originX, originZ,
                                width * blocksPerColumn, blocksPerColumn, endSpikes, endGround, settings.structures(), stackedEnd);
                DimensionBiomes biomes = dimensionBiomes == null ? null : dimensionBiomes.get();
                EndColumns.ReadBiome read = endReads.get();
                for (int x = 0; x < width; x++) {
                    for (int z = 0; z < width; z++) {
                        if (!empty) {
                            int blockX = originX + x * blocksPerColumn;
                            int blockZ = originZ + z * blocksPerColumn;
                            IDhApiBiomeWrapper columnBiome = endBiome;
                            EndColumns.ReadBiome columnRead = null;
                            // A world biome is read only where stacked islands are marched or the
                            // island value exceeds the threshold. Elsewhere the vanilla End biome
                            // is kept without a world lookup.
                            if (biomes != null && (stackedEnd
                                    || sampler.endIslandValue(blockX, blockZ) > -0.84365D)) {
                                Holder<Biome> biome = biomes.at(blockX, blockZ);
                                columnBiome = biomeWrapper(biome);
                                // Rule-driven reading is set up only for biomes that BiomeSurfaces
                                // or BiomeTrees covers. The one shared reader gets this column's
                                // biome and rule.
                                if (BiomeSurfaces.covers(biome) || BiomeTrees.covers(biome)) {
                                    read.biome = biome;
                                    read.rule = BiomeSurfaces.ruleFor(biome);
                                    columnRead = read;
                                }
                            }
                            // The structure base is the island surface as an offset from minY. It
                            // is MIN_VALUE when the surface lies below minY.
                            TreeTemplate.Column standing = structures.isEmpty() ? null
                                    : structures.coverAt(blockX, blockZ, () -> {
                                        int island = sampler.floatingSurfaceHeight(blockX, blockZ);
                                        return island < minY ? Integer.MIN_VALUE : island - minY;
                                    }, structureBase);
                            // Painted templates are found per chunk (block >> 4) and read at the
                            // in-chunk column (block & 15). For example, block 37 is chunk 2,
                            // column 5. This happens only with trees on and a stride of
                            // PAINT_STRIDE_LIMIT or less.
                            TreeTemplate.Column brushed = null;
                            if (painted != null && settings.trees()
                                    && blocksPerColumn <= PAINT_STRIDE_LIMIT) {
                                TreeTemplate chunk = painted.at(sampler, blockX >> 4, blockZ >> 4);
                                brushed = chunk == null ? null
                                        : chunk.columnAt(0, blockX & 15, blockZ & 15);
                            }
                            EndColumns.build(column, sampler, seed, blockX, blockZ, minY, maxY,
                                    endStone, obsidian, air, columnBiome, endSpikes, cover, wrapping,
                                    settings, endGround, columnRead, stackedEnd, standing,
                                    standing == null ? 0 : structureBase[0] + minY, brushed);
                        }
                        // Flushes even in void sections, so every data column of the section is
                        // written.
                        column.flush(section, x, z);
                    }
                }
            } else {
                // Overworld-style branch: one buildColumn call per data column, stepping by the
                // stride from the section origin.
                for (int x = 0; x < width; x++) {
                    for (int z = 0; z < width; z++) {
                        buildColumn(column, sampler, palette, canopy, ground, structures, structureBase,
                                originX + x * blocksPerColumn,
                                originZ + z * blocksPerColumn, seaLevel, blocksPerColumn,
                                air, water, stone, settings, placedSites);
                        column.flush(section, x, z);
                    }
                }
            }
            // The section goes to the consumer before statistics are recorded. Any failure above
            // is logged with the chunk and detail level and then rethrown, so the future fails.
            resultConsumer.accept(dataSource);
            recordSection(width * width, System.nanoTime() - startedAt);
        } catch (Throwable t) {
            SeedRenderer.LOGGER.error("Seed Renderer failed generating LOD at chunk [{}, {}] detail {}",
                    chunkPosMinX, chunkPosMinZ, detailLevel, t);
            throw t;
        } finally {
            // Runs on success and on failure, so IN_FLIGHT counts only sections still running.
            IN_FLIGHT.decrementAndGet();
        }
    }

    /**
     * Builds the five vanilla Nether palettes lazily, without a lock. Two threads may both build
     * one, but each array is complete before it is written to the volatile field, and later calls
     * return whichever array was stored.
     */
    private NetherColumns.Palette[] netherPalettes() {
        NetherColumns.Palette[] cached = netherPalettes;
        if (cached != null) {
            return cached;
        }
        IDhApiBlockStateWrapper netherrack = blockWrapper(netherrackState);
        IDhApiBlockStateWrapper soulSoil = blockWrapper(soulSoilState);
        IDhApiBlockStateWrapper basalt = blockWrapper(basaltState);
        IDhApiBlockStateWrapper blackstone = blockWrapper(blackstoneState);
        IDhApiBlockStateWrapper crimson = blockWrapper(crimsonNyliumState);
        IDhApiBlockStateWrapper warped = blockWrapper(warpedNyliumState);
        // Indexed by ordinal, so generate can find a palette straight from a NetherBiomes value.
        NetherColumns.Palette[] built = new NetherColumns.Palette[NetherBiomes.values().length];
        built[NetherBiomes.WASTES.ordinal()] = palette(netherrack, netherrack, netherrack, NetherBiomes.WASTES);
        built[NetherBiomes.SOUL_SAND_VALLEY.ordinal()] = palette(soulSoil, soulSoil, netherrack, NetherBiomes.SOUL_SAND_VALLEY);
        built[NetherBiomes.CRIMSON_FOREST.ordinal()] = palette(crimson, netherrack, netherrack, NetherBiomes.CRIMSON_FOREST);
        built[NetherBiomes.WARPED_FOREST.ordinal()] = palette(warped, netherrack, netherrack, NetherBiomes.WARPED_FOREST);
        built[NetherBiomes.BASALT_DELTAS.ordinal()] = palette(basalt, basalt, blackstone, NetherBiomes.BASALT_DELTAS);
        netherPalettes = built;
        return built;
    }

    private NetherColumns.Palette palette(IDhApiBlockStateWrapper floor, IDhApiBlockStateWrapper ceiling,
                                          IDhApiBlockStateWrapper filler, NetherBiomes biome) {
        // The palette's biome wrapper comes from this world's holder for the given vanilla Nether
        // biome.
        return new NetherColumns.Palette(floor, ceiling, filler, biomeWrapper(netherBiomes.get(biome)));
    }

    /** The column writer needs Distant Horizons' core section behind the API interface. */
    private static FullDataSourceV2 coreSection(IDhApiFullDataSource dataSource) {
        if (dataSource instanceof FullDataSourceV2 section) {
            return section;
        }
        throw new IllegalStateException("Seed Renderer expected a FullDataSourceV2 from Distant Horizons but got "
                + dataSource.getClass().getName());
    }

    /**
     * Draws one Overworld-style column bottom up. The order is lower layers, ground, then either
     * the water stack (kelp, floating features, ice and sheets) or dry-land trees, then
     * structures, painted blocks above water, and air to the world top. Each step starts at the
     * running top, so the order of the steps is the order of the spans.
     */
    private void buildColumn(ColumnWriter column, SeedColumnSampler sampler,
                             SurfaceBlocks palette, TreeCover.Canopy canopy,
                             TreeCover.Ground ground,
                             StructureCover structures, int[] structureBase, int worldX, int worldZ,
                             int seaLevel, int stride,
                             IDhApiBlockStateWrapper air, IDhApiBlockStateWrapper water,
                             IDhApiBlockStateWrapper stone, SeedGenConfig.Settings settings,
                             FeatureSites.Sites placedSites) {
        // Only some columns are timed. The three phases recorded are surface, biome, and
        // everything after.
        boolean timing = ColumnProfile.sampleThisColumn();
        long phaseStart = timing ? System.nanoTime() : 0L;
        int[] runs = null;
        int runCount = 0;
        int surfaceY;
        // A layered column takes its surface from the top layer's top (runs[1]) and clamps that
        // layer's bottom (runs[0]) to it. For example, runs 70 and 90 give surfaceY 90 and a base
        // of 70. With no runs, the surface falls to minY.
        if (sampler.layered()) {
            runs = layerRuns.get();
            runCount = sampler.layeredColumn(worldX, worldZ, stride, runs);
            surfaceY = Mth.clamp(runCount > 0 ? runs[1] : minY, minY, maxY - 2);
            runs[0] = Math.min(runs[0], surfaceY);
        } else {
            // The clamp keeps two blocks free above the surface. With minY -64 and maxY 320, the
            // surface is at most 318.
            surfaceY = Mth.clamp(sampler.surfaceHeight(worldX, worldZ, SampleQuality.STANDARD, stride),
                    minY, maxY - 2);
        }
        long afterSurface = timing ? System.nanoTime() : 0L;
        // The biome is sampled at the surface or at sea level, whichever is higher, so an
        // underwater column takes the biome at the water surface.
        Holder<Biome> biome = sampler.biome(worldX, Math.max(surfaceY, seaLevel), worldZ);
        long afterBiome = timing ? System.nanoTime() : 0L;
        SurfaceBlocks.Surface blocks = palette.surfaceFor(biome);
        IDhApiBiomeWrapper biomeWrapper = biomeWrapper(biome);
        // DH heights: with minY -64, a surface at 70 becomes 134 and sea level 63 becomes 127.
        int surfaceDh = surfaceY - minY;
        int seaLevelDh = seaLevel - minY;
        int worldHeight = maxY - minY;
        // Tree ground is passed on only at strides finer than the sampler's cell width. Coarser
        // strides sample trees without it.
        TreeCover.Ground treeGround = stride < sampler.cellWidth() ? ground : null;
        // Lower layers are drawn first. baseDh is where the top layer's ground starts, or 0 for a
        // single-surface column.
        int baseDh = runCount > 0
                ? addLowerLayers(column, sampler, palette, runs, runCount, worldX, worldZ,
                        seaLevel, air, water, stone, biomeWrapper, stride) : 0;
        BiomeSurfaces.Cover cover = coverFor(blocks, biome, worldX, surfaceY, worldZ, seaLevel);
        // Ground snow needs the surface at or above sea level, a biome cold enough at the block
        // above, and a top block that can hold snow. Tree snow is tested CANOPY_SNOW_HEIGHT blocks
        // higher, or forced by a snow-capped palette.
        boolean snowy = surfaceY >= seaLevel && coldEnoughToSnow(biome, worldX, surfaceY + 1, worldZ);
        BlockState snowTop = snowy && acceptsSnow(cover.top) ? snowState : null;
        boolean canopySnow = blocks.snowCapped()
                || coldEnoughToSnow(biome, worldX, surfaceY + CANOPY_SNOW_HEIGHT, worldZ);
        addGround(column, sampler, cover, worldX, worldZ, baseDh, surfaceY, snowTop,
                stone, biomeWrapper, seaLevelDh, stride);
        TreeTemplate.Column brushed = null;
        if (painted != null && settings.trees() && stride <= PAINT_STRIDE_LIMIT) {
            TreeTemplate chunk = painted.at(sampler, worldX >> 4, worldZ >> 4);
            brushed = chunk == null ? null : chunk.columnAt(0, worldX & 15, worldZ & 15);
        }
        // top is the running height: the first free block above the ground. Every span drawn below
        // raises it.
        int top = surfaceDh + 1;
        int waterTop = seaLevelDh;
        // Underwater branch: the block above the surface is below the water's top.
        if (top < waterTop) {
            if (settings.waterFeatures() && blocks.kelpMaxHeight() > 0) {
                int strand = TreeCover.kelpHeight(seed, worldX, worldZ, blocks.kelpMaxHeight());
                if (strand > 0) {
                    // Kelp stops one block under the water top. For example, top 100, water top
                    // 127 and a 40-block strand give kelp from 100 to 126 at light 14.
                    int kelpTop = Math.min(waterTop - 1, top + strand);
                    if (kelpTop > top) {
                        column.add(top, kelpTop, blockWrapper(kelpState), biomeWrapper,
                                skyLightUnderWater(waterTop - kelpTop));
                        top = kelpTop;
                    }
                }
            }
            // A floating feature is sampled only with trees on, a palette that allows features in
            // water, and water no deeper than the palette's limit.
            boolean floats = settings.trees() && blocks.maxFeatureWaterDepth() > 0
                    && seaLevelDh - surfaceDh <= blocks.maxFeatureWaterDepth()
                    && TreeCover.sample(seed, worldX, worldZ, waterTop,
                            blocks.trees(), treeGround, canopy, placedSites != null);
            // With exact sites, the canopy is cleared unless sampling already found a feature, and
            // then site cover is added. Either source makes the column float.
            if (settings.trees() && placedSites != null) {
                if (!floats) {
                    canopy.clear();
                }
                TreeCover.coverFromSites(seed, worldX, worldZ, placedSites, treeGround, waterTop, canopy);
                floats = floats || canopy.present;
            }
            // Ice applies only with trees on and an ice source present, in a biome that carries
            // ice. Its template is placed with base 0, so its spans are absolute heights.
            if (FrozenOceanIce.ENABLED && settings.trees() && frozenIce != null
                    && FrozenOceanIce.carriesIce(biome)) {
                TreeTemplate.Column ice = frozenIce.columnAt(worldX, worldZ, surfaceY, minY,
                        biome, icePositions.get(), iceColumns.get());
                // Ice replaces the floating feature when there is none or when the ice stands taller.
                if (ice != null && (!floats || canopy.template == null
                        || ice.top() > canopy.templateBase + canopy.template.top())) {
                    canopy.present = true;
                    canopy.template = ice;
                    canopy.templateBase = 0;
                    floats = true;
                }
            }
            // The keel bottom is where the floating feature's lowest span starts, never below top.
            // When nothing floats, or the canopy has no template, it is the water top.
            int keelBottom = floats && canopy.template != null
                    ? Math.max(top, canopy.templateBase + canopy.template.spans()[0].bottom())
                    : waterTop;
            // An iceberg sheet is tested against exact sites when they were read, and by plain
            // sampling otherwise. Both tests need water features on and a nonzero frozen chance.
            boolean icebergSheet = settings.waterFeatures() && blocks.frozenChance() > 0.0F && (placedSites != null
                    ? TreeCover.nearIcebergSite(seed, worldX, worldZ, blocks.trees(), placedSites)
                    : TreeCover.nearIceberg(seed, worldX, worldZ, blocks.trees()));
            boolean sheeted = icebergSheet
                    || settings.waterFeatures()
                    && TreeCover.frozen(seed, worldX, worldZ, blocks.frozenChance());
            // Open water ends at the lowest of the keel, the painted column's bottom and the water
            // top, one block lower when a sheet is due. For example, water top 127, a keel at 120
            // and a sheet give 120.
            int paintedBottom = brushed == null ? Integer.MAX_VALUE : brushed.spans()[0].bottom();
            int openWaterTop = Math.min(Math.min(keelBottom, paintedBottom),
                    sheeted ? waterTop - 1 : waterTop);
            addWater(column, top, openWaterTop, water, biomeWrapper, waterTop);
            // Taking the max keeps top from dropping when the keel or painted bottom lies below
            // the current top.
            top = Math.max(top, openWaterTop);
            // Trees get the water wrapper and top, so gaps between their spans below the water
            // line fill with water rather than air.
            if (floats) {
                top = addTrees(column, canopy, top, worldHeight, biomeWrapper, air, canopySnow, water, waterTop);
            }
            if (brushed != null) {
                top = addPainted(column, brushed, top, worldHeight, biomeWrapper, air, water, waterTop);
            }
            // A sheet fills any remaining water up to one block under the top and lays ice in the
            // top block. Without a sheet, the remaining water is filled to the top.
            if (sheeted && top < waterTop) {
                addWater(column, top, waterTop - 1, water, biomeWrapper, waterTop);
                column.add(Math.max(top, waterTop - 1), waterTop, blockWrapper(iceState), biomeWrapper);
                top = waterTop;
            } else if (top < waterTop) {
                addWater(column, top, waterTop, water, biomeWrapper, waterTop);
                top = waterTop;
            }
        } else if (settings.trees() && surfaceY >= blocks.minTreeY()
                && TreeCover.sample(seed, worldX, worldZ, top, blocks.trees(), treeGround, canopy, placedSites != null)) {
            top = addTrees(column, canopy, top, worldHeight, biomeWrapper, air,
                    canopySnow);
        }
        // Structures stand on the surface. coverAt writes the chosen base into structureBase[0],
        // and addStructure adds that base to every span.
        TreeTemplate.Column standing = structures.isEmpty() ? null
                : structures.coverAt(worldX, worldZ, surfaceDh, structureBase);
        if (standing != null) {
            top = addStructure(column, standing, structureBase[0], top, worldHeight, biomeWrapper, air);
        }
        // Painted columns above water are drawn after structures. Underwater ones were already
        // drawn in the water branch.
        if (brushed != null && surfaceDh + 1 >= waterTop) {
            top = addPainted(column, brushed, top, worldHeight, biomeWrapper, air, null, top);
        }
        // Air fills whatever is left up to the world height.
        if (top < worldHeight) {
            column.add(top, worldHeight, air, biomeWrapper);
        }
        if (timing) {
            long done = System.nanoTime();
            ColumnProfile.record(afterSurface - phaseStart,
                    afterBiome - afterSurface, done - afterBiome);
        }
        // row holds the last column's ground, x and z, plus the ground of the column before it. It
        // is shifted before the test, so the test looks at the two columns before this one. With a
        // threshold of 20, grounds 100, 140 and 105 log the 140 column.
        if (SPIRE_ABOVE_GROUND > 0) {
            column.highestSolid();
            int[] row = lastGround.get();
            /* Logs the middle one of the last three columns when it stands above both neighbours,
             * with its estimated and exact surface heights. */
            int previous = row[0], twoBack = row[3];
            int previousX = row[1], previousZ = row[2];
            row[3] = previous; row[0] = surfaceDh; row[1] = worldX; row[2] = worldZ;
            if (previous != Integer.MIN_VALUE && twoBack != Integer.MIN_VALUE
                    && previous - twoBack > SPIRE_ABOVE_GROUND
                    && previous - surfaceDh > SPIRE_ABOVE_GROUND
                    && SPIRES_TOLD.incrementAndGet() <= 200) {
                SeedRenderer.LOGGER.info("[spire] {},{} stride {}: ground {} between {} and {} | estimate {} | vanilla density {} | sites {} | biome {}", previousX, previousZ, stride, previous, twoBack, surfaceDh,
                        sampler.surfaceHeight(previousX, previousZ, SampleQuality.DRAFT, stride) - minY,
                        sampler.surfaceHeight(previousX, previousZ, SampleQuality.EXACT, stride) - minY,
                        placedSites == null ? "none" : placedSites.count(),
                        biome.unwrapKey().map(key -> key.identifier().getPath()).orElse("?"));
            }
        }
    }

    /**
     * Splits water into a dark lower part and lit bands. Blocks more than 15 below the surface get
     * light 0; the rest come in bands of WATER_LIGHT_BAND, lit by the depth of each band's top.
     * For example, water from 100 to 127 gives 100-112 at 0, then bands of 4, 8, 12 and 15.
     */
    private static void addWater(ColumnWriter column, int bottom, int topExclusive,
                                 IDhApiBlockStateWrapper water, IDhApiBiomeWrapper biomeWrapper,
                                 int waterSurfaceTop) {
        if (topExclusive <= bottom) {
            return;
        }
        int litBottom = Mth.clamp(waterSurfaceTop - SKY_LIGHT, bottom, topExclusive);
        if (litBottom > bottom) {
            column.add(bottom, litBottom, water, biomeWrapper, BURIED_LIGHT);
        }
        for (int spanBottom = litBottom; spanBottom < topExclusive; ) {
            int spanTop = Math.min(topExclusive, spanBottom + WATER_LIGHT_BAND);
            column.add(spanBottom, spanTop, water, biomeWrapper, skyLightUnderWater(waterSurfaceTop - spanTop));
            spanBottom = spanTop;
        }
    }

    /**
     * Fifteen minus the depth, kept within 0 to 15. Depth 4 gives 11; depth 20 gives 0.
     */
    private static int skyLightUnderWater(int depth) {
        return Mth.clamp(SKY_LIGHT - depth, BURIED_LIGHT, SKY_LIGHT);
    }

    /**
     * A biome with its own rule fills the per-thread cover. Water height is passed only when the
     * block above the surface is below sea level, and stone stands in for a missing top or filler.
     * Otherwise the palette gives the top, filler and banding for that height.
     */
    private BiomeSurfaces.Cover coverFor(SurfaceBlocks.Surface blocks, Holder<Biome> biome,
                                         int worldX, int surfaceY, int worldZ, int seaLevel) {
        BiomeSurfaces.Cover cover = covers.get();
        BiomeSurfaces.Rule rule = blocks.rule();
        if (rule != null) {
            int waterHeight = surfaceY + 1 < seaLevel ? seaLevel : Integer.MIN_VALUE;
            rule.cover(biome, worldX, surfaceY, worldZ, waterHeight, cover);
            if (cover.top == null) {
                cover.top = stoneState;
            }
            if (cover.filler == null) {
                cover.filler = stoneState;
            }
            return cover;
        }
        cover.top = blocks.surfaceAt(surfaceY);
        cover.filler = blocks.fillerAt(surfaceY);
        cover.banded = blocks.bandedAt(surfaceY);
        return cover;
    }

    private void addGround(ColumnWriter column, SeedColumnSampler sampler, BiomeSurfaces.Cover cover,
                           int worldX, int worldZ, int fromDh,
                           int surfaceY, BlockState topOverride, IDhApiBlockStateWrapper stone,
                           IDhApiBiomeWrapper biomeWrapper, int seaLevelDh, int stride) {
        // Stone runs from fromDh up to the filler, then FILLER_DEPTH filler blocks, then a surface
        // layer stride blocks thick, each part clipped at fromDh. For example, surface 134, stride
        // 4 and fromDh 0 give stone 0-127, filler 127-131 and surface 131-135. The surface is lit
        // by its depth under water.
        int surfaceDh = surfaceY - minY;
        /** Banded ground draws its own layers up to the surface block. */
        if (cover.banded) {
            addClayBands(column, sampler, worldX, worldZ, fromDh, surfaceY,
                    surfaceDh, topOverride, stone, biomeWrapper);
            return;
        }
        /** Coarse strides thicken the surface layer to the column width. */
        int surfaceDepth = Math.max(1, stride);
        int surfaceBottom = Math.max(fromDh, surfaceDh + 1 - surfaceDepth);
        int fillerBottom = Math.max(fromDh, surfaceBottom - FILLER_DEPTH);
        if (fillerBottom > fromDh) {
            column.add(fromDh, fillerBottom, stone, biomeWrapper, BURIED_LIGHT);
        }
        if (surfaceBottom > fillerBottom) {
            column.add(fillerBottom, surfaceBottom, blockWrapper(cover.filler), biomeWrapper, BURIED_LIGHT);
        }
        BlockState surface = topOverride != null ? topOverride : cover.top;
        column.add(surfaceBottom, surfaceDh + 1, blockWrapper(surface), biomeWrapper,
                surfaceDh + 1 < seaLevelDh ? skyLightUnderWater(seaLevelDh - surfaceDh - 1) : SKY_LIGHT);
    }

    /** Draws the lower layers of a layered column from the bottom up and returns where the top layer's ground starts. */
    private int addLowerLayers(ColumnWriter column, SeedColumnSampler sampler,
                               SurfaceBlocks palette, int[] runs, int runCount, int worldX, int worldZ,
                               int seaLevel, IDhApiBlockStateWrapper air,
                               IDhApiBlockStateWrapper water, IDhApiBlockStateWrapper stone,
                               IDhApiBiomeWrapper topBiome, int stride) {
        int seaLevelDh = seaLevel - minY;
        int cursor = 0;
        IDhApiBiomeWrapper below = null;
        // Walks from the lowest layer (last pair) up to the one just below the top layer, drawing
        // each gap before that layer's ground. A gap takes the biome of the layer beneath it; the
        // first gap takes the layer's own biome.
        for (int k = runCount - 1; k >= 1; k--) {
            // The max with cursor keeps a layer from starting inside the one drawn below it.
            int bottomDh = Math.max(cursor, runs[2 * k] - minY);
            int topY = runs[2 * k + 1];
            Holder<Biome> biome = sampler.biome(worldX, Math.max(topY, seaLevel), worldZ);
            IDhApiBiomeWrapper biomeWrapper = biomeWrapper(biome);
            addGap(column, cursor, bottomDh, air, water, below != null ? below : biomeWrapper, seaLevelDh);
            addGround(column, sampler, coverFor(palette.surfaceFor(biome), biome, worldX, topY, worldZ, seaLevel),
                    worldX, worldZ, bottomDh, topY, null, stone, biomeWrapper, seaLevelDh, stride);
            // The next gap starts one block above this layer's top block.
            cursor = topY - minY + 1;
            below = biomeWrapper;
        }
        // The last gap, up to the top layer's base, takes the highest lower layer's biome, or the
        // top biome when there are no lower layers.
        int baseDh = Math.max(cursor, runs[0] - minY);
        addGap(column, cursor, baseDh, air, water, below != null ? below : topBiome, seaLevelDh);
        return baseDh;
    }

    /** Fills a gap between layers with water below sea level and air above it. */
    private static void addGap(ColumnWriter column, int bottomDh, int topDh,
                               IDhApiBlockStateWrapper air, IDhApiBlockStateWrapper water,
                               IDhApiBiomeWrapper biome, int seaLevelDh) {
        if (topDh <= bottomDh) {
            return;
        }
        // The water part stops at sea level. For example, a gap from 100 to 140 with sea level 127
        // gives water 100-127 and air 127-140.
        int waterTop = Math.min(topDh, seaLevelDh);
        if (waterTop > bottomDh) {
            addWater(column, bottomDh, waterTop, water, biome, seaLevelDh);
        }
        int airBottom = Math.max(bottomDh, waterTop);
        if (topDh > airBottom) {
            column.add(airBottom, topDh, air, biome);
        }
    }

    private static boolean acceptsSnow(BlockState state) {
        // Any block in the tag that cannot support a snow layer keeps its own top instead of snow.
        return !state.is(BlockTags.CANNOT_SUPPORT_SNOW_LAYER);
    }

    /**
     * Reuses one position per thread and passes the settings' sea level to the biome's own test.
     */
    private boolean coldEnoughToSnow(Holder<Biome> biome, int x, int y, int z) {
        return biome.value().coldEnoughToSnow(
                temperaturePositions.get().set(x, y, z), snowSeaLevel);
    }

    /** Draws clay bands from BAND_DEPTH below the surface up to it, with stone underneath. */
    private void addClayBands(ColumnWriter column, SeedColumnSampler sampler, int worldX, int worldZ,
                              int fromDh, int surfaceY, int surfaceDh, BlockState topOverride,
                              IDhApiBlockStateWrapper stone, IDhApiBiomeWrapper biomeWrapper) {
        int bandBottomDh = Math.max(fromDh, surfaceDh - BAND_DEPTH);
        if (bandBottomDh > fromDh) {
            column.add(fromDh, bandBottomDh, stone, biomeWrapper, BURIED_LIGHT);
        }
        int runStart = bandBottomDh;
        // Walks block by block up to the surface and merges equal neighbouring band states into
        // one span. States are compared by identity.
        BlockState runState = sampler.clayBand(worldX, minY + bandBottomDh, worldZ);
        for (int dh = bandBottomDh + 1; dh <= surfaceDh; dh++) {
            BlockState here = sampler.clayBand(worldX, minY + dh, worldZ);
            if (here != runState) {
                column.add(runStart, dh, blockWrapper(runState), biomeWrapper, BURIED_LIGHT);
                runStart = dh;
                runState = here;
            }
        }
        // With a snow override, the top block is replaced and the last band run stops one block
        // short of it.
        if (topOverride != null) {
            if (surfaceDh > runStart) {
                column.add(runStart, surfaceDh, blockWrapper(runState), biomeWrapper, BURIED_LIGHT);
            }
            column.add(surfaceDh, surfaceDh + 1, blockWrapper(topOverride), biomeWrapper);
            return;
        }
        column.add(runStart, surfaceDh + 1, blockWrapper(runState), biomeWrapper);
    }

    /**
     * Draws a painted column's spans above top, skipping any span that ends at or below top and
     * clipping spans at worldHeight - 1. Span heights are used directly, with no base. A gap below
     * a span fills with fluid up to fluidTop when a fluid is given, then with air. Returns the new
     * top.
     */
    private int addPainted(ColumnWriter column, TreeTemplate.Column brushed, int top, int worldHeight,
                           IDhApiBiomeWrapper biomeWrapper, IDhApiBlockStateWrapper air,
                           IDhApiBlockStateWrapper fluid, int fluidTop) {
        int cursor = top;
        for (TreeTemplate.Span span : brushed.spans()) {
            int bottom = span.bottom();
            int spanTop = Math.min(worldHeight - 1, span.top());
            if (spanTop > cursor) {
                if (bottom > cursor) {
                    int submerged = Math.min(bottom, fluidTop);
                    if (fluid != null && submerged > cursor) {
                        addWater(column, cursor, submerged, fluid, biomeWrapper, fluidTop);
                        cursor = submerged;
                    }
                    if (bottom > cursor) {
                        column.add(cursor, bottom, air, biomeWrapper);
                        cursor = bottom;
                    }
                }
                column.add(cursor, spanTop, blockWrapper(span.state()), biomeWrapper);
                cursor = spanTop;
            }
        }
        return cursor;
    }

    /**
     * Works like addPainted, but span heights are offset by base and gaps below a span are always
     * air.
     */
    private int addStructure(ColumnWriter column, TreeTemplate.Column standing, int base, int top,
                             int worldHeight, IDhApiBiomeWrapper biomeWrapper, IDhApiBlockStateWrapper air) {
        int cursor = top;
        for (TreeTemplate.Span span : standing.spans()) {
            int bottom = base + span.bottom();
            int spanTop = Math.min(worldHeight - 1, base + span.top());
            if (spanTop > cursor) {
                if (bottom > cursor) {
                    column.add(cursor, bottom, air, biomeWrapper);
                    cursor = bottom;
                }
                column.add(cursor, spanTop, blockWrapper(span.state()), biomeWrapper);
                cursor = spanTop;
            }
        }
        return cursor;
    }

    /**
     * Draws a template tree offset by canopy.templateBase, filling gaps as addPainted does. When
     * snow is asked for and anything was drawn, one snow block goes on top if it fits below
     * worldHeight.
     */
    private int addCapturedTree(ColumnWriter column, TreeCover.Canopy canopy, int top, int worldHeight,
                                IDhApiBiomeWrapper biomeWrapper, IDhApiBlockStateWrapper air,
                                boolean snowCapped, IDhApiBlockStateWrapper fluid, int fluidTop) {
        int cursor = top;
        for (TreeTemplate.Span span : canopy.template.spans()) {
            int bottom = canopy.templateBase + span.bottom();
            int spanTop = Math.min(worldHeight - 1, canopy.templateBase + span.top());
            if (spanTop > cursor) {
                if (bottom > cursor) {
                    int submerged = Math.min(bottom, fluidTop);
                    if (fluid != null && submerged > cursor) {
                        addWater(column, cursor, submerged, fluid, biomeWrapper, fluidTop);
                        cursor = submerged;
                    }
                    if (bottom > cursor) {
                        column.add(cursor, bottom, air, biomeWrapper);
                        cursor = bottom;
                    }
                }
                column.add(cursor, spanTop, blockWrapper(span.state()), biomeWrapper);
                cursor = spanTop;
            }
        }
        if (snowCapped && cursor > top && cursor + 1 < worldHeight) {
            column.add(cursor, cursor + 1, blockWrapper(snowState), biomeWrapper);
            cursor += 1;
        }
        return cursor;
    }

    private int addTrees(ColumnWriter column, TreeCover.Canopy canopy, int top, int worldHeight,
                         IDhApiBiomeWrapper biomeWrapper, IDhApiBlockStateWrapper air, boolean snowCapped) {
        // Dry-land form: with no fluid, gaps under the canopy are filled only with air.
        return addTrees(column, canopy, top, worldHeight, biomeWrapper, air, snowCapped, null, top);
    }

    private int addTrees(ColumnWriter column, TreeCover.Canopy canopy, int top, int worldHeight,
                         IDhApiBiomeWrapper biomeWrapper, IDhApiBlockStateWrapper air, boolean snowCapped,
                         IDhApiBlockStateWrapper fluid, int fluidTop) {
        // Template trees go through addCapturedTree. Otherwise a simple tree is drawn from the
        // canopy's heights.
        if (canopy.template != null) {
            return addCapturedTree(column, canopy, top, worldHeight, biomeWrapper, air, snowCapped, fluid, fluidTop);
        }
        // leafTop is capped two blocks under worldHeight so the snow block still fits. For
        // example, top 135, trunk top 140, leaves 138-143 give logs 135-140 and leaves 140-143,
        // with no air gap because the trunk already passes leafBottom.
        int leafTop = Math.min(canopy.leafTop, worldHeight - 2);
        if (leafTop <= top) {
            return top;
        }
        TreeShape species = canopy.species;
        int cursor = top;
        if (canopy.trunk) {
            int trunkTop = Math.min(canopy.trunkTop, leafTop);
            if (trunkTop > cursor) {
                column.add(cursor, trunkTop, blockWrapper(species.log()), biomeWrapper);
                cursor = trunkTop;
            }
        }
        // leafBottom is kept between the cursor and one block below leafTop, so at least one leaf
        // block is always drawn.
        int leafBottom = Math.max(cursor, Math.min(canopy.leafBottom, leafTop - 1));
        if (leafBottom > cursor) {
            column.add(cursor, leafBottom, air, biomeWrapper);
            cursor = leafBottom;
        }
        column.add(cursor, leafTop, blockWrapper(species.leaves()), biomeWrapper);
        if (snowCapped && leafTop + 1 < worldHeight) {
            column.add(leafTop, leafTop + 1, blockWrapper(snowState), biomeWrapper);
            return leafTop + 1;
        }
        return leafTop;
    }

    /**
     * Wraps each block state once per generator through DH's factory, with this generator's level
     * wrapper.
     */
    private IDhApiBlockStateWrapper blockWrapper(BlockState state) {
        return blockWrappers.computeIfAbsent(state,
                s -> DhApi.Delayed.wrapperFactory.getBlockStateWrapper(new Object[]{s}, levelWrapper));
    }

    /** Biome names already warned about. */
    private final Set<String> biomeMisses = ConcurrentHashMap.newKeySet();

    private IDhApiBiomeWrapper biomeWrapper(Holder<Biome> biome) {
        // The cache key is the world's own holder, but the wrapper is made from the live game's
        // holder that asRendered returns.
        return biomeWrappers.computeIfAbsent(biome,
                b -> DhApi.Delayed.wrapperFactory.getBiomeWrapper(new Object[]{asRendered(b)}, levelWrapper));
    }

    /** The live game's biome of the same name, so the biome draws in the game's own colours. */
    private Holder<Biome> asRendered(Holder<Biome> biome) {
        // Keeps the given holder when there is no render registry, the biome has no key, or the
        // game lacks that name. At most 32 missing names are warned about, each only once.
        if (renderBiomes == null) {
            return biome;
        }
        Optional<ResourceKey<Biome>> name = biome.unwrapKey();
        if (name.isEmpty()) {
            return biome;
        }
        Optional<Holder.Reference<Biome>> live = renderBiomes.get(name.get());
        if (live.isEmpty()) {
            if (biomeMisses.size() < 32 && biomeMisses.add(name.get().identifier().toString())) {
                SeedRenderer.LOGGER.warn("Seed Renderer: this game is not playing with a biome called {}, so it will draw in a default colour",
                        name.get().identifier());
            }
            return biome;
        }
        return live.get();
    }

    /** Request statistics for the throughput log. */
    private static final LongOpenHashSet SEEN_POSITIONS = new LongOpenHashSet();
    /**
     * Counts requests whose key was already seen.
     */
    private static final AtomicLong REPEAT_REQUESTS = new AtomicLong();
    /**
     * Request counts per detail level 0 to 31. Levels outside that range are not counted.
     */
    private static final AtomicLongArray PER_DETAIL = new AtomicLongArray(32);
    private static void recordRequest(int posX, int posZ, byte detailLevel) {
        if (detailLevel >= 0 && detailLevel < PER_DETAIL.length()) {
            PER_DETAIL.incrementAndGet(detailLevel);
        }
        // Puts the detail level in the top byte, x shifted by 28 and the low 28 bits of z,
        // combined by XOR.
        long key = ((long) detailLevel << 56) ^ ((long) posX << 28) ^ (posZ & 0xFFFFFFFL);
        // The fastutil set is not concurrent, so adds are synchronized on the set itself.
        synchronized (SEEN_POSITIONS) {
            if (!SEEN_POSITIONS.add(key)) {
                REPEAT_REQUESTS.incrementAndGet();
            }
        }
    }

    /**
     * Every REPORT_EVERY_SECTIONS sections, logs microseconds per column from summed thread time,
     * plus sections per second and effective threads from wall time since the first section. For
     * example, 2 s of thread time over 0.5 s of wall time reads as 4 effective threads. Only the
     * thread whose increment lands on a multiple logs.
     */
    private static void recordSection(int columns, long nanos) {
        TOTAL_COLUMNS.addAndGet(columns);
        TOTAL_NANOS.addAndGet(nanos);
        if (TOTAL_SECTIONS.incrementAndGet() % REPORT_EVERY_SECTIONS == 0) {
            long done = TOTAL_COLUMNS.get();
            StringBuilder detail = new StringBuilder();
            for (int level = 0; level < PER_DETAIL.length(); level++) {
                long count = PER_DETAIL.get(level);
                if (count > 0) {
                    detail.append(' ').append(level).append(':').append(count);
                }
            }
            // The max with 1 keeps the divisions finite when no wall time has passed.
            long wallNanos = Math.max(1, System.nanoTime() - FIRST_SECTION_AT.get());
            double effectiveThreads = (double) TOTAL_NANOS.get() / wallNanos;
            double sectionsPerSecond = TOTAL_SECTIONS.get() / (wallNanos / 1_000_000_000.0);
            SeedRenderer.LOGGER.info("[dhstats] {} sections, {} us/col | {} sections/s, {} effective threads (peak {} in flight) | unique {} repeats {} | dbSkip {}/{} | {} |{}",
                    TOTAL_SECTIONS.get(),
                    String.format(Locale.ROOT, "%.2f", TOTAL_NANOS.get() / 1000.0 / done),
                    String.format(Locale.ROOT, "%.1f", sectionsPerSecond),
                    String.format(Locale.ROOT, "%.1f", effectiveThreads),
                    PEAK_IN_FLIGHT.get(), SEEN_POSITIONS.size(), REPEAT_REQUESTS.get(),
                    CompleteSectionCache.hits(), CompleteSectionCache.misses(),
                    QueueDepthProbe.summary()
                            + " | " + EndColumns.summary()
                            + " | " + EndFeatures.summary()
                            + " | " + NetherColumns.summary()
                            + " | " + NetherFeatures.summary()
                            + " | " + ColumnWriter.summary()
                            + " | " + LodNoiseContext.islandCacheSummary()
                            + " | " + DurableSaveGuard.summary()
                            + " | " + QueueDepthProbe.threadUsage(), detail);
        }
    }

    /**
     * Nothing to prepare before tasks start.
     */
    @Override public void preGeneratorTaskStart() {}

    /**
     * Notes the close and drops both wrapper caches.
     */
    @Override public void close() {
        LevelRetention.noteClosed();
        blockWrappers.clear();
        biomeWrappers.clear();
    }
}
