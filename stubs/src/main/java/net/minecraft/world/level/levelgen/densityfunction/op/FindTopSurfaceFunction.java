// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.op.FindTopSurfaceFunction: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

/** The highest y on the cellHeight grid (from lowerBound) with positive density, else lowerBound; a block Y. */
public record FindTopSurfaceFunction(DensityFunction density, int upperBound, int lowerBound, int cellHeight) implements DensityFunction {
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = density.compileSampler(context);
        return (ctx, x, y, z) -> {
            for (int top = lowerBound + Math.floorDiv(upperBound - lowerBound, cellHeight) * cellHeight; top >= lowerBound; top -= cellHeight) {
                if (in.sampleValue(ctx, x, top, z) > 0.0F) {
                    return top;
                }
            }
            return lowerBound;
        };
    }

    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(density);
        return in == density ? this : new FindTopSurfaceFunction(in, upperBound, lowerBound, cellHeight);
    }

    public Interval range() {
        return new Interval(lowerBound, upperBound);
    }

    public int domainAxes() {
        return 2;
    }
}
