// Stand-in for Minecraft's net.minecraft.server.packs.PackResources: only what Seed Renderer calls.
package net.minecraft.server.packs;

import java.util.Set;

public interface PackResources extends AutoCloseable {
    String packId();

    /** The namespaces the pack has files under for {@code type}. */
    Set<String> getNamespaces(PackType type);

    @Override
    void close();
}
