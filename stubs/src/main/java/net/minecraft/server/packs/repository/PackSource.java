// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: only what Seed Renderer calls.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = new PackSource() {};
}
