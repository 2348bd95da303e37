// Stand-in for Minecraft's net.minecraft.server.packs.repository.ServerPacksSource: only what Seed Renderer calls.
package net.minecraft.server.packs.repository;

import java.util.Set;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ServerPacksSource {
    /** The game's own data: the minecraft namespace. */
    public static PackResources createVanillaPackSource() {
        return new PackResources() {
            @Override
            public String packId() {
                return "vanilla";
            }

            @Override
            public Set<String> getNamespaces(PackType type) {
                return Set.of("minecraft");
            }

            @Override
            public void close() {
            }
        };
    }
}
