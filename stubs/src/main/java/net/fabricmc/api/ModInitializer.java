// Stand-in for Fabric Loader / Fabric API's net.fabricmc.api.ModInitializer: only what Seed Renderer calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
