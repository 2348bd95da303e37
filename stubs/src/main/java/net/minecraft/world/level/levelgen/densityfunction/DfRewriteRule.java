// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DfRewriteRule {
    DensityFunction rewrite(DensityFunction function);
}
