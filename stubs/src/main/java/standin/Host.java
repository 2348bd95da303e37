// The start: the host's part (Fabric loading the mod, an integrated server, DH asking for LODs), for the example and the tests.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiWorldUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.generation.queues.WorldGenerationQueue;
import com.seibel.distanthorizons.core.level.ClientLevelModule;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Does what Fabric, an integrated server (a dedicated one with -Dfabric.side=server) and Distant Horizons would: loads
 * the mod from fabric.mod.json (once per JVM, as the game does), starts a server with the Overworld, the Nether and the
 * End from a seed, fires the lifecycle, tick and join events and DH's level load, then asks each bound generator for
 * the sections around the player, as DH's generation queue does. The sections are kept for reading. Another start in the same JVM is another world of the
 * same game: the mod is not loaded again.
 */
public final class Host {
    /** A level beyond the three: a modded dimension with a ceiling, a generator that is not noise-based, or a noise-based one that makes other heights. */
    public enum Extra { CEILING, FLAT, OWN_HEIGHTS }

    /** What to start: seed, player position, seedgen.json values (written before the mod loads), extra levels, the data detail levels asked, the section radius and the Overworld's world type. */
    public record Options(long seed, int x, int z, Map<String, Object> config, List<Extra> extras, int[] details, int radius, Path gameDir,
                          ResourceKey<NoiseGeneratorSettings> worldType) {
        public static Options of(long seed, int x, int z) {
            return new Options(seed, x, z, Map.of(), List.of(), new int[] {0, 2, 4}, 1, null, NoiseGeneratorSettings.OVERWORLD);
        }

        public Options config(String key, Object value) {
            Map<String, Object> more = new LinkedHashMap<>(config);
            more.put(key, value);
            return new Options(seed, x, z, more, extras, details, radius, gameDir, worldType);
        }

        public Options extra(Extra extra) {
            List<Extra> more = new ArrayList<>(extras);
            more.add(extra);
            return new Options(seed, x, z, config, more, details, radius, gameDir, worldType);
        }

        public Options details(int radius, int... details) {
            return new Options(seed, x, z, config, extras, details, radius, gameDir, worldType);
        }

        public Options gameDir(Path dir) {
            return new Options(seed, x, z, config, extras, details, radius, dir, worldType);
        }

        public Options worldType(ResourceKey<NoiseGeneratorSettings> type) {
            return new Options(seed, x, z, config, extras, details, radius, gameDir, type);
        }
    }

    /** One data point of a column, in world Y: [bottom, top). */
    public record Span(String block, String biome, int bottom, int top, int blockLight, int skyLight) {
        public boolean air() {
            return block.equals("minecraft:air");
        }
    }

    /** A section DH got back: 64 x 64 columns of 2^dataDetail blocks each. */
    public record Section(long pos, int dataDetail, int minY, FullDataSourceV2 data) {
        public int blockX(int relX) {
            return (DhSectionPos.getX(pos) << dataDetail + 6) + (relX << dataDetail);
        }

        public int blockZ(int relZ) {
            return (DhSectionPos.getZ(pos) << dataDetail + 6) + (relZ << dataDetail);
        }

        /** The column's data points, top first. */
        public List<Span> spans(int relX, int relZ) {
            List<Span> out = new ArrayList<>();
            for (long point : data.dataPoints[relX * FullDataSourceV2.WIDTH + relZ]) {
                int id = FullDataPointUtil.getId(point), bottom = minY + FullDataPointUtil.getBottomY(point);
                out.add(new Span(String.valueOf(data.mapping.getBlockStateWrapper(id)), String.valueOf(data.mapping.getBiomeWrapper(id)),
                        bottom, bottom + FullDataPointUtil.getHeight(point), FullDataPointUtil.getBlockLight(point), FullDataPointUtil.getSkyLight(point)));
            }
            return out;
        }

        /** The highest span that is not air, or null for a void column. */
        public Span top(int relX, int relZ) {
            return spans(relX, relZ).stream().filter(s -> !s.air()).findFirst().orElse(null);
        }

        /** The first span that is not air under the first air: the ground seen from inside a dimension with a roof. */
        public Span floor(int relX, int relZ) {
            boolean underAir = false;
            for (Span span : spans(relX, relZ)) {
                if (underAir && !span.air()) return span;
                underAir |= span.air();
            }
            return top(relX, relZ);
        }
    }

    /** The level wrapper DH hands to its events: getWrappedMcObject() is the level. */
    public record LevelWrapper(ServerLevel level) implements IDhApiLevelWrapper {
        public Object getWrappedMcObject() {
            return level;
        }
    }

    /** The spawn area's radius in chunks: small, so the start stays quick. */
    static final int SPAWN_RADIUS = 1;

    private static boolean modLoaded;

    public final Options options;
    public final MinecraftServer server;
    public final Map<ResourceKey<Level>, LevelWrapper> levels = new LinkedHashMap<>();
    public final Map<ResourceKey<Level>, List<Section>> sections = new LinkedHashMap<>();
    /** DH's client side of each level (none on a dedicated server): its stored sections, quad tree and terrain pass. */
    public final Map<ResourceKey<Level>, ClientLevelModule> clientLevels = new LinkedHashMap<>();
    /** The hosted client's world directory, a SQLite file per level in it (null on a dedicated server). */
    public Path clientWorld;
    public final List<CustomPacketPayload> sentToPlayer = new ArrayList<>();
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    public ServerPlayer player;

    private Host(Options options, MinecraftServer server) {
        this.options = options;
        this.server = server;
    }

    /** Loads the mod (first time), starts the server, lets the player join and DH ask for LODs. */
    public static Host start(Options options) throws IOException {
        loadMod(options);
        RegistryAccess registries = (RegistryAccess) VanillaRegistries.createWorldLookup();
        boolean dedicated = FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER;
        Host host = new Host(options, new MinecraftServer(registries, dedicated));
        host.makeLevels(registries);
        CommandRegistrationCallback.EVENT.invoker().register(host.commands, null,
                dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        host.openClientLevels();
        for (LevelWrapper wrapper : host.levels.values()) {
            DhApiEventRegister.fireAllEvents(DhApiLevelLoadEvent.class, new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(wrapper)));
        }
        host.prepareSpawn();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(host.server);
        if (host.server.isHalted()) { // a start-up check halted the server: it stops without anyone joining
            host.stop();
            return host;
        }
        for (int tick = 0; tick < 3; tick++) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(host.server);
        host.join();
        for (ResourceKey<Level> dimension : host.levels.keySet()) host.sections.put(dimension, host.generate(dimension, options.details));
        return host;
    }

    /** Game dir and seedgen.json, then Fabric's entrypoints: every "main", then on the client every "client", each once. */
    private static synchronized void loadMod(Options options) throws IOException {
        if (modLoaded) return;
        Path gameDir = options.gameDir != null ? options.gameDir
                : System.getProperty("fabric.gameDir") != null ? Path.of(System.getProperty("fabric.gameDir")) : temporaryGameDir();
        System.setProperty("fabric.gameDir", gameDir.toString());
        if (!options.config.isEmpty()) {
            Map<String, Object> json = new LinkedHashMap<>(Map.of("defaultsFrom", 8));
            json.putAll(options.config);
            Path file = Files.createDirectories(gameDir.resolve("config")).resolve("seedgen.json");
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        }
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        if (loader.getEnvironmentType() == EnvType.CLIENT) {
            loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        }
        modLoaded = true;
    }

    /** A game directory removed when the JVM exits. */
    private static Path temporaryGameDir() throws IOException {
        Path dir = Files.createTempDirectory("seedgen-game");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (var files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            } catch (IOException ignored) {
                // left for the system's temporary files cleanup
            }
        }));
        return dir;
    }

    private void makeLevels(RegistryAccess registries) {
        long seed = options.seed;
        Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
        Registry<NoiseGeneratorSettings> settings = registries.lookupOrThrow(Registries.NOISE_SETTINGS);
        var lists = registries.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        BiomeSource overworld = MultiNoiseBiomeSource.createFromPreset(lists.getOrThrow(MultiNoiseBiomeSourceParameterLists.OVERWORLD));
        BiomeSource nether = MultiNoiseBiomeSource.createFromPreset(lists.getOrThrow(MultiNoiseBiomeSourceParameterLists.NETHER));
        Holder<NoiseGeneratorSettings> overworldSettings = settings.getOrThrow(options.worldType);
        add(Level.OVERWORLD, null, new NoiseBasedChunkGenerator(overworld, overworldSettings));
        add(Level.NETHER, null, new NoiseBasedChunkGenerator(nether, settings.getOrThrow(NoiseGeneratorSettings.NETHER)));
        add(Level.END, null, new NoiseBasedChunkGenerator(TheEndBiomeSource.create(biomes), settings.getOrThrow(NoiseGeneratorSettings.END)));
        for (Extra extra : options.extras) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("standin", extra.name().toLowerCase()));
            switch (extra) {
                case CEILING -> add(key, new DimensionType(true, -64, 384), new NoiseBasedChunkGenerator(overworld, overworldSettings));
                case FLAT -> add(key, null, new Flat(overworld));
                case OWN_HEIGHTS -> add(key, null, new OwnHeights(overworld, overworldSettings));
            }
        }
    }

    private void add(ResourceKey<Level> key, DimensionType type, ChunkGenerator generator) {
        NoiseGeneratorSettings noise = generator instanceof NoiseBasedChunkGenerator n ? n.generatorSettings().value() : NoiseGeneratorSettings.overworld(false);
        RandomState random = RandomState.create(server.registryAccess().lookupOrThrow(Registries.NOISE), options.seed, noise);
        ServerLevel level = type == null ? new ServerLevel(server, key, options.seed, generator, random)
                : new ServerLevel(server, key, type, options.seed, generator, random);
        server.addLevel(level);
        levels.put(key, new LevelWrapper(level));
    }

    /** The Overworld's chunks within SPAWN_RADIUS of the spawn at 0,0, made FULL, as the game prepares the spawn area before it counts as started. */
    private void prepareSpawn() {
        ServerLevel overworld = server.overworld();
        for (int x = -SPAWN_RADIUS; x <= SPAWN_RADIUS; x++) {
            for (int z = -SPAWN_RADIUS; z <= SPAWN_RADIUS; z++) overworld.getChunk(x, z, ChunkStatus.FULL, true);
        }
    }

    /** The player joins the Overworld at (x, z), standing on the ground. */
    private void join() {
        ServerLevel overworld = server.overworld();
        // In the game the UUID comes from the player's profile; here it follows from the seed
        // alone, so two starts with one seed get the same player UUID.
        player = new ServerPlayer(overworld, UUID.nameUUIDFromBytes(("player" + options.seed).getBytes()));
        int y = overworld.getChunkSource().getGenerator().getBaseHeight(options.x, options.z, Heightmap.Types.WORLD_SURFACE_WG,
                overworld, overworld.getChunkSource().randomState());
        player.setPos(new BlockPos(options.x, y, options.z));
        overworld.players().add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), sentToPlayer::add, server);
    }

    /** The generator DH holds for the level, or null when DH would generate it itself. */
    public IDhApiWorldGenerator generator(ResourceKey<Level> dimension) {
        return WorldGeneratorInjector.INSTANCE.get(levels.get(dimension));
    }

    /**
     * Asks the bound generator, through DH's generation queue, for the sections within the radius around the player
     * at each data detail level in the generator's range; an empty list when none is bound.
     */
    public List<Section> generate(ResourceKey<Level> dimension, int... details) {
        IDhApiWorldGenerator generator = generator(dimension);
        List<Section> out = new ArrayList<>();
        if (generator == null) return out;
        ServerLevel level = levels.get(dimension).level();
        List<CompletableFuture<Void>> asked = new ArrayList<>();
        try (WorldGenerationQueue queue = new WorldGenerationQueue(generator)) {
            for (int detail : details) {
                if (detail < generator.getSmallestDataDetailLevel() || detail > generator.getLargestDataDetailLevel()) continue;
                byte sectionDetail = (byte) (detail + DhSectionPos.SECTION_MINIMUM_DETAIL_LEVEL);
                int cx = options.x >> sectionDetail, cz = options.z >> sectionDetail;
                for (int dx = -options.radius; dx <= options.radius; dx++) {
                    for (int dz = -options.radius; dz <= options.radius; dz++) {
                        long pos = DhSectionPos.encode(sectionDetail, cx + dx, cz + dz);
                        asked.add(queue.submitRetrievalTask(pos, (byte) detail).thenAccept(result -> {
                            ClientLevelModule client = clientLevels.get(dimension);
                            if (client != null && result.dataSource != null) client.dataProvider.update(result.dataSource);
                            synchronized (out) {
                                out.add(new Section(result.pos, detail, level.getMinY(), result.dataSource));
                            }
                        }));
                    }
                }
            }
            CompletableFuture.allOf(asked.toArray(CompletableFuture[]::new)).join();
        }
        out.sort((a, b) -> a.dataDetail != b.dataDetail ? a.dataDetail - b.dataDetail : Long.compare(a.pos, b.pos));
        return out;
    }

    /** An operator types a command line as the player (permission 4, the world's owner): the lines sent back. */
    public List<String> command(String line) throws CommandSyntaxException {
        return Operator.command(this, line, Operator.OWNER);
    }

    /** The same at another permission level. */
    public List<String> command(String line, int permission) throws CommandSyntaxException {
        return Operator.command(this, line, permission);
    }

    /** The server runs {@code ticks} more ticks (END_SERVER_TICK each), fewer if it halts. */
    public void tick(int ticks) {
        Operator.tick(this, ticks);
    }

    /** The server stops: DH unloads the world as the server stops, then SERVER_STOPPED, as on Fabric. */
    public void stop() {
        DhApiEventRegister.fireAllEvents(DhApiWorldUnloadEvent.class, new DhApiEventParam<>(new DhApiWorldUnloadEvent.EventParam()));
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        for (ClientLevelModule client : clientLevels.values()) {
            try {
                client.close();
            } catch (Exception ignored) {
                // the world's files go with the game directory
            }
        }
    }

    /** The hosted client's DH levels, each with its own SQLite file in a new world directory, before the levels load. */
    private void openClientLevels() throws IOException {
        if (server.isDedicatedServer()) return;
        clientWorld = Files.createTempDirectory(Files.createDirectories(Path.of(System.getProperty("fabric.gameDir"), "saves")), "world");
        for (Map.Entry<ResourceKey<Level>, LevelWrapper> level : levels.entrySet()) {
            String name = level.getKey().identifier().toString().replace(':', '_');
            clientLevels.put(level.getKey(), new ClientLevelModule(new ClientLevelWrapper(level.getValue().level()), clientWorld.resolve(name + ".sqlite")));
        }
    }

    /** The client's wrapper of a level: on an integrated server the client draws the server's own level. */
    public record ClientLevelWrapper(ServerLevel level) implements IClientLevelWrapper {
        public Object getWrappedMcObject() {
            return level;
        }
    }

    /** A generator that is not noise-based: stone up to y 64. */
    static final class Flat extends ChunkGenerator {
        Flat(BiomeSource biomes) {
            super(biomes);
        }

        public int getSeaLevel() {
            return 63;
        }

        public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
            return 64;
        }

        /**
         * Ignores x, z and the height accessor: every level gets the same column from y -64, stone
         * through y 63 and air above.
         */
        public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
            BlockState[] column = new BlockState[384];
            for (int i = 0; i < column.length; i++) column[i] = i < 128 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
            return new NoiseColumn(-64, column);
        }
    }

    /** A noise-based generator whose own code raises the ground 100 blocks above the noise it publishes. */
    static final class OwnHeights extends NoiseBasedChunkGenerator {
        OwnHeights(BiomeSource biomes, Holder<NoiseGeneratorSettings> settings) {
            super(biomes, settings);
        }

        @Override
        public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
            return super.getBaseHeight(x, z, type, height, random) + 100;
        }
    }
}
