// Stand-in for Fabric Loader / Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: only what Seed Renderer calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of play networking: one receiver per payload type, and each connected player's client as a peer in
 * plain Java types (it takes a payload id and its bytes, and says which ids it has receivers for), so the client may
 * run in another class loader or process.
 */
public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<ServerPlayer, Peer> PEERS = new ConcurrentHashMap<>();

    private record Peer(BiConsumer<String, byte[]> deliver, Predicate<String> receives) {
    }

    private ServerPlayNetworking() {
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

    /** Whether this side has a receiver for the payload id: what a connecting client is told. */
    public static boolean receives(String id) {
        return RECEIVERS.containsKey(PayloadTypeRegistry.type(id));
    }

    /** The player's connection opens: payloads to it go to {@code deliver}; {@code receives} answers for its client. */
    public static void connect(ServerPlayer player, BiConsumer<String, byte[]> deliver, Predicate<String> receives) {
        PEERS.put(player, new Peer(deliver, receives));
    }

    public static void disconnect(ServerPlayer player) {
        PEERS.remove(player);
    }

    /** Whether the player's client has a receiver for this type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Peer peer = PEERS.get(player);
        return peer != null && peer.receives.test(type.id().toString());
    }

    /** Encodes with the clientbound codec and hands the bytes to the player's connection. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        byte[] bytes = PayloadTypeRegistry.clientboundPlay().encode(payload);
        Peer peer = PEERS.get(player);
        if (peer == null) {
            throw new IllegalStateException("No connection to " + player.getUUID());
        }
        peer.deliver.accept(payload.type().id().toString(), bytes);
    }

    /** Bytes from the player's client: decoded with the serverbound codec and handed to the receiver, the player as sender. */
    public static void receive(ServerPlayer player, String id, byte[] bytes) {
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(id, bytes);
        PlayPayloadHandler<CustomPacketPayload> handler = receiver(PayloadTypeRegistry.type(id));
        if (handler != null) {
            // Runs the handler at once on the calling thread; Fabric API runs play payload
            // handlers on the server thread.
            handler.receive(payload, () -> player);
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        /** The player who sent the payload. */
        ServerPlayer player();
    }
}
