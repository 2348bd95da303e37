// Stand-in for Fabric Loader / Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking: only what Seed Renderer calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client side of play networking: one receiver per payload type, and the server as a peer in plain Java types. */
public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile BiConsumer<String, byte[]> server;
    private static volatile Predicate<String> serverReceives = id -> false;

    private ClientPlayNetworking() {
    }

    /** False, keeping the first, when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> PlayPayloadHandler<T> receiver(CustomPacketPayload.Type<T> type) {
        return (PlayPayloadHandler<T>) RECEIVERS.get(type);
    }

    /** Whether this side has a receiver for the payload id: what the server is told. */
    public static boolean receives(String id) {
        return RECEIVERS.containsKey(PayloadTypeRegistry.type(id));
    }

    /** The connection opens: payloads go to {@code deliver}; {@code receives} answers for the server. */
    public static void connect(BiConsumer<String, byte[]> deliver, Predicate<String> receives) {
        serverReceives = receives;
        server = deliver;
    }

    public static void disconnect() {
        server = null;
        serverReceives = id -> false;
    }

    /** Whether the server listens for this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return server != null && serverReceives.test(type.id().toString());
    }

    /** Encodes with the serverbound codec and hands the bytes to the connection. */
    public static void send(CustomPacketPayload payload) {
        byte[] bytes = PayloadTypeRegistry.serverboundPlay().encode(payload);
        BiConsumer<String, byte[]> to = server;
        if (to == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        to.accept(payload.type().id().toString(), bytes);
    }

    /** Bytes from the server: decoded with the clientbound codec and handed to the receiver. */
    public static void receive(String id, byte[] bytes) {
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(id, bytes);
        PlayPayloadHandler<CustomPacketPayload> handler = receiver(PayloadTypeRegistry.type(id));
        if (handler != null) {
            // The handler runs at once on the thread that calls receive in this stub, unlike
            // Fabric API, which runs play payload handlers on the client thread.
            handler.receive(payload, new Context() {
                public Minecraft client() {
                    return Minecraft.getInstance();
                }

                public LocalPlayer player() {
                    return Minecraft.getInstance().player;
                }
            });
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }
}
