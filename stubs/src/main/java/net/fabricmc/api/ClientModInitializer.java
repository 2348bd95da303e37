// Stand-in for Fabric Loader / Fabric API's net.fabricmc.api.ClientModInitializer: only what Seed Renderer calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
