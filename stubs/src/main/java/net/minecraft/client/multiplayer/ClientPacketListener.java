// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what Seed Renderer calls.
package net.minecraft.client.multiplayer;

/** The client's end of the play connection. */
public class ClientPacketListener {
}
