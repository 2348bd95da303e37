// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DensityFunction: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.util.Interval;

/** A density field over block positions; positive is solid. Compiled into a {@link DensitySampler}. */
public interface DensityFunction {
    DensitySampler compileSampler(CompileContext context);

    /** This function with each child passed through the rule; a leaf returns itself. */
    DensityFunction rewriteChildren(DfRewriteRule rule);

    Interval range();

    /** How many axes the value depends on: 2 for fields read at y 0, 3 otherwise. */
    int domainAxes();

    /** What compiling needs: the world seed. */
    record CompileContext(long seed) {
    }
}
