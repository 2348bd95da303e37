// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: only what Seed Renderer calls.
package net.minecraft.server.packs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/** A pack read from a directory (or a zip file system's root). */
public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override
    public String packId() {
        return location.id();
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (Files.isDirectory(dir)) {
            try (Stream<Path> entries = Files.list(dir)) {
                // Every folder counts here; the game skips and logs names that are not valid
                // namespaces.
                entries.filter(Files::isDirectory)
                        .forEach(path -> namespaces.add(path.getFileName().toString().replace("/", "")));
            } catch (IOException unreadable) {
                // An unreadable pack has no namespaces.
            }
        }
        return namespaces;
    }

    @Override
    public void close() {
    }
}
