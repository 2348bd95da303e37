// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

/** Two functions combined by {@link Type}. */
public record BinaryFunction(Type type, DensityFunction left, DensityFunction right) implements DensityFunction {
    public enum Type {
        ADD, SUB, MUL, MIN, MAX;

        float apply(float a, float b) {
            return switch (this) {
                case ADD -> a + b;
                case SUB -> a - b;
                case MUL -> a * b;
                case MIN -> Math.min(a, b);
                case MAX -> Math.max(a, b);
            };
        }

        double apply(double a, double b) {
            return apply((float) a, (float) b);
        }
    }

    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler a = left.compileSampler(context);
        DensitySampler b = right.compileSampler(context);
        return (ctx, x, y, z) -> type.apply(a.sampleValue(ctx, x, y, z), b.sampleValue(ctx, x, y, z));
    }

    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction l = rule.rewrite(left);
        DensityFunction r = rule.rewrite(right);
        return l == left && r == right ? this : new BinaryFunction(type, l, r);
    }

    public Interval range() {
        Interval a = left.range();
        Interval b = right.range();
        if (type == Type.SUB) {
            return new Interval(a.min() - b.max(), a.max() - b.min());
        }
        if (type == Type.MUL) {
            double p = a.min() * b.min(), q = a.min() * b.max(), r = a.max() * b.min(), s = a.max() * b.max();
            return new Interval(Math.min(Math.min(p, q), Math.min(r, s)), Math.max(Math.max(p, q), Math.max(r, s)));
        }
        return new Interval(type.apply(a.min(), b.min()), type.apply(a.max(), b.max()));
    }

    public int domainAxes() {
        return Math.max(left.domainAxes(), right.domainAxes());
    }
}
