// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DensityVolume: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction;

/** A box of block positions: its lowest corner and its size. */
public record DensityVolume(int x, int y, int z, int sizeX, int sizeY, int sizeZ) {
}
