// The start's remote client, the side that runs in its own class loader (RemoteClient makes it): its own copy of the mod, Minecraft and DH.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.file.fullDatafile.RemoteFullDataSourceProvider;
import com.seibel.distanthorizons.core.level.DhClientLevel;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import mobius.seedrenderer.net.SeedSharing;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Static entry points in Java types only, called by RemoteClient on the client's thread. */
public final class ClientSide {
    private static RemoteFullDataSourceProvider provider;

    private ClientSide() {
    }

    /** Fabric on the client: this side's game directory, then every "main" and "client" entrypoint. */
    public static void start(String gameDir) {
        String before = System.getProperty("fabric.gameDir");
        System.setProperty("fabric.gameDir", gameDir);
        try {
            FabricLoader.getInstance();
        } finally {
            if (before == null) System.clearProperty("fabric.gameDir");
            else System.setProperty("fabric.gameDir", before);
        }
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    public static BiConsumer<String, byte[]> inbox() {
        return ClientPlayNetworking::receive;
    }

    public static Predicate<String> listens() {
        return ClientPlayNetworking::receives;
    }

    /** The connection opens, the level and player appear, DH's client world loads it; then JOIN fires. */
    public static void join(BiConsumer<String, byte[]> toServer, Predicate<String> serverReceives, String dimension, int x, int y, int z) {
        ClientPlayNetworking.connect(toServer, serverReceives);
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = level(dimension);
        client.level = level;
        client.player = new LocalPlayer(x, y, z);
        IClientLevelWrapper wrapper = () -> level;
        SharedApi.dhClientWorld = () -> List.of(new DhClientLevel(wrapper));
        provider = new RemoteFullDataSourceProvider(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new ClientPacketListener(), ClientPlayNetworking::send, client);
    }

    /** The player changes dimension; DH's client world still lists the level left, first, while it unloads. */
    public static void changeDimension(String dimension) {
        ClientLevel level = level(dimension);
        IClientLevelWrapper wrapper = () -> level;
        List<IDhLevel> levels = new ArrayList<>();
        SharedApi.dhClientWorld.getAllLoadedLevels().forEach(levels::add);
        levels.add(new DhClientLevel(wrapper));
        SharedApi.dhClientWorld = () -> levels;
        Minecraft.getInstance().level = level;
    }

    private static ClientLevel level(String dimension) {
        return new ClientLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)),
                (RegistryAccess) VanillaRegistries.createWorldLookup());
    }

    /** Per level DH's client world lists, by dimension: the class of the generator DH holds for it, or "none". */
    public static Map<String, String> generators() {
        Map<String, String> out = new LinkedHashMap<>();
        for (IDhLevel level : SharedApi.dhClientWorld.getAllLoadedLevels()) {
            IClientLevelWrapper wrapper = ((DhClientLevel) level).getClientLevelWrapper();
            IDhApiWorldGenerator generator = WorldGeneratorInjector.INSTANCE.get(wrapper);
            out.put(((Level) wrapper.getWrappedMcObject()).dimension().identifier().toString(),
                    generator == null ? "none" : generator.getClass().getSimpleName());
        }
        return out;
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
    }

    /** DISCONNECT fires, then the connection, level and DH world go. */
    public static void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), Minecraft.getInstance());
        ClientPlayNetworking.disconnect();
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().player = null;
        SharedApi.dhClientWorld = null;
        provider = null;
    }

    /** Per dimension the server shared: the seed and world type the client rebuilt. */
    public static Map<String, String> shared() {
        Map<String, String> out = new LinkedHashMap<>();
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            var basis = SeedSharing.sharedBasis(dimension);
            if (basis != null) out.put(dimension.identifier().toString(), "seed " + basis.seed() + ", "
                    + basis.generator().generatorSettings().unwrapKey().map(key -> key.identifier().toString()).orElse("?"));
        }
        return out;
    }

    public static List<String> chat() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? List.of() : player.chat.stream().map(Component::getString).toList();
    }

    /**
     * DH's remote provider asks its queue for a section: null when it may not queue now (nothing shared, the server
     * takes no requests), else the section's columns (each its spans, top first), or null ones when the request went
     * to the server, which the stand-in server does not answer.
     */
    public static CompletableFuture<String[]> ask(long pos, int detail) {
        var asked = provider == null ? null : provider.queueRetrieval(pos, (byte) detail);
        if (asked == null) return null;
        if (provider.queue.sentToServer.containsKey(pos)) return CompletableFuture.completedFuture(null);
        int minY = Minecraft.getInstance().level.getMinY();
        return asked.thenApply(result -> columns(new Host.Section(result.pos, detail, minY, result.dataSource)));
    }

    /** Each column's spans, x-major, as text: what is compared across the two sides. */
    public static String[] columns(Host.Section section) {
        String[] out = new String[64 * 64];
        for (int relX = 0; relX < 64; relX++) {
            for (int relZ = 0; relZ < 64; relZ++) out[relX * 64 + relZ] = section.spans(relX, relZ).toString();
        }
        return out;
    }
}
