// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BoundingBox: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.structure;

/**
 * Inverted bounds stay inverted here; Minecraft orders each axis's min and max.
 */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
