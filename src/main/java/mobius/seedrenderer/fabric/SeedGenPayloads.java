/*
 * Declares the three custom payloads for seed sharing, each a record around a byte array whose
 * contents SeedShare encodes and decodes. Each codec writes the array with a length prefix and
 * reads it back with a size cap, so an oversized packet fails to decode instead of allocating an
 * array of any size. All identifiers are in the "seedrenderer" namespace, and both sides use the
 * same TYPE constants.
 */
package mobius.seedrenderer.fabric;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Custom payloads for seed sharing. */
public final class SeedGenPayloads {

    private SeedGenPayloads() {}

    /**
     * Server to client: the shared world message. Its decoder accepts at most 1024 bytes, far
     * fewer than the 65536 of the other two payloads, so a larger message fails to decode.
     */
    public record SharedWorld(byte[] message) implements CustomPacketPayload {
        public static final Type<SharedWorld> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("seedrenderer", "shared_world"));
        /**
         * writeByteArray prefixes the length; readByteArray(max) rejects any length above max.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SharedWorld> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeByteArray(payload.message()),
                buf -> new SharedWorld(buf.readByteArray(1024)));

        /**
         * The networking layer uses this type to pick the codec and the receiver for the payload.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client to server: the mods the client has. */
    public record ClientMods(byte[] message) implements CustomPacketPayload {
        public static final Type<ClientMods> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("seedrenderer", "client_mods"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientMods> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeByteArray(payload.message()),
                buf -> new ClientMods(buf.readByteArray(65536)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server to client: a refusal message. */
    public record Refusal(byte[] message) implements CustomPacketPayload {
        /**
         * The path is "refused", not the record's name; sender and receiver match on this
         * constant.
         */
        public static final Type<Refusal> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("seedrenderer", "refused"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Refusal> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeByteArray(payload.message()),
                buf -> new Refusal(buf.readByteArray(65536)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
