// Stand-in for Fabric Loader / Fabric API's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry: only what Seed Renderer calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The codec of each payload type, per direction. */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound");

    private final String direction;
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /**
     * Returns nothing here, while Fabric's register hands back the
     * CustomPacketPayload.TypeAndCodec it built; as in Fabric, registering the same type twice in
     * one direction throws IllegalArgumentException.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (this.codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("Payload type " + type + " is already registered " + this.direction);
        }
    }

    /** The registered codec, or null. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<? super B, T> codec(CustomPacketPayload.Type<T> type) {
        return (StreamCodec<? super B, T>) this.codecs.get(type);
    }

    /** The payload written with its registered codec, as it crosses the connection. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        // Fabric's registry has no encode or decode; this stub does the byte round trip the real
        // connection does, writing each payload into a fresh buffer with its registered codec.
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) this.codecs.get(payload.type());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type() + " is not registered " + this.direction);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return buf.toByteArray();
    }

    /** The payload read back with the codec registered for {@code id}; throws on an unknown id, a refused read or bytes left over. */
    @SuppressWarnings("unchecked")
    public CustomPacketPayload decode(String id, byte[] bytes) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) this.codecs.get(type(id));
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered " + this.direction);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(bytes);
        CustomPacketPayload payload = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than its codec read: " + buf.readableBytes() + " bytes left");
        }
        return payload;
    }

    public static CustomPacketPayload.Type<CustomPacketPayload> type(String id) {
        return new CustomPacketPayload.Type<>(Identifier.parse(id));
    }
}
