// Stand-in for Fabric Loader's net.fabricmc.api.EnvType: only what Seed Renderer calls.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
