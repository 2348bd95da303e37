// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: only what Seed Renderer calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /** Where the mod's files are mounted from. */
    List<Path> getRootPaths();
}
