// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseSettings: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height) {
}
