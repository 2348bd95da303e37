// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version: only what Seed Renderer calls.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
