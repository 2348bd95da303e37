// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: only what Seed Renderer calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements CloseableResourceManager {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        // Only keeps the list; the game's manager also indexes each pack's namespaces here.
        this.packs = List.copyOf(packs);
    }

    public PackType type() {
        return type;
    }

    @Override
    public Stream<PackResources> listPacks() {
        return packs.stream();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
