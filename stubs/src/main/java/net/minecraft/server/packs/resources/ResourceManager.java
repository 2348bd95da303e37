// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what Seed Renderer calls.
package net.minecraft.server.packs.resources;

import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Stream<PackResources> listPacks();
}
