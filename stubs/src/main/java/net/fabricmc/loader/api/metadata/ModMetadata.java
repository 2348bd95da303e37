// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata: only what Seed Renderer calls.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();
}
