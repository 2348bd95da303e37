// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.op.CacheFunction: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

/** A cache marker; samples as its input. */
public record CacheFunction(DensityFunction input) implements DensityFunction {
    public DensitySampler compileSampler(CompileContext context) {
        return input.compileSampler(context);
    }

    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(input);
        return in == input ? this : new CacheFunction(in);
    }

    public Interval range() {
        return input.range();
    }

    public int domainAxes() {
        return input.domainAxes();
    }
}
