// Stand-in for Minecraft's net.minecraft.world.level.levelgen.material.MaterialSystem: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.Noise;

/** The surface system: badlands bands (one terracotta here), surface depth and the secondary surface value. */
public class MaterialSystem {
    private final Noise depth;
    private final Noise secondary;

    public MaterialSystem(long seed) {
        this.depth = new Noise(seed ^ 0x5EEDL);
        this.secondary = new Noise(seed ^ 0x5EC0L);
    }

    public BlockState getBand(int x, int y, int z) {
        return Blocks.TERRACOTTA.defaultBlockState();
    }

    public int getSurfaceDepth(int x, int z) {
        return (int) (depth.get(x / 8.0, z / 8.0) * 2.75 + 3.0);
    }

    public double getSurfaceSecondary(int x, int z) {
        return secondary.get(x / 16.0, z / 16.0);
    }
}
