// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: only what Seed Renderer calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's network payload, named by its {@link Type}. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** A payload type; equal by id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
