// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: only what Seed Renderer calls.
package net.minecraft.world;

public record DifficultyInstance(Difficulty difficulty, long levelTime, long chunkInhabitedTime, float moonBrightness) {
}
