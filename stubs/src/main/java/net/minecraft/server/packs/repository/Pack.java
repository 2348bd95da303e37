// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: only what Seed Renderer calls.
package net.minecraft.server.packs.repository;

public record Pack(String id) {
    public String getId() {
        return id;
    }
}
