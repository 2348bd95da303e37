// Stand-in for Minecraft's net.minecraft.core.QuartPos: only what Seed Renderer calls.
package net.minecraft.core;

/** Quarter (biome) coordinates: four blocks per quart. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int toBlock(int quart) { return quart << 2; }
}
