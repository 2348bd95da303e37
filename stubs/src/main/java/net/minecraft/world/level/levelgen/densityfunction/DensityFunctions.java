// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DensityFunctions: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.core.Holder;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.synth.Noise;

/** The leaves of the stand-in terrain, and the holder node. */
public final class DensityFunctions {
    private DensityFunctions() {
    }

    /** A leaf: no children to rewrite. */
    interface Leaf extends DensityFunction {
        default DensityFunction rewriteChildren(DfRewriteRule rule) {
            return this;
        }
    }

    /** A registered function, transparent to sampling. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        public DensitySampler compileSampler(CompileContext context) {
            return function.value().compileSampler(context);
        }

        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            DensityFunction inner = rule.rewrite(function.value());
            return inner == function.value() ? this : new HolderHolder(Holder.direct(inner));
        }

        public Interval range() {
            return function.value().range();
        }

        public int domainAxes() {
            return function.value().domainAxes();
        }
    }

    public record Constant(double value) implements Leaf {
        public DensitySampler compileSampler(CompileContext context) {
            float v = (float) value;
            return (ctx, x, y, z) -> v;
        }

        public Interval range() {
            return new Interval(value, value);
        }

        public int domainAxes() {
            return 0;
        }
    }

    /** Seeded 2-D noise read at (x, z): offset + amplitude * noise(x / scale, z / scale). */
    public record Field(long salt, double scale, double amplitude, double offset) implements Leaf {
        public DensitySampler compileSampler(CompileContext context) {
            Noise noise = new Noise(context.seed() ^ salt);
            return (ctx, x, y, z) -> (float) (offset + amplitude * noise.get(x / scale, z / scale));
        }

        public Interval range() {
            return new Interval(offset - amplitude, offset + amplitude);
        }

        public int domainAxes() {
            return 2;
        }
    }

    /**
     * Ground under a seeded height: (H(x, z) - y) / falloff, with H two octaves of noise around base.
     * The highest solid y of a column is exactly ceil(H) - 1.
     */
    public record Ground(double base, double amplitude, double scale, double detail, double detailScale, double falloff) implements Leaf {
        public DensitySampler compileSampler(CompileContext context) {
            Noise large = new Noise(context.seed());
            Noise small = new Noise(context.seed() + 1);
            return (ctx, x, y, z) -> (float) ((base + amplitude * large.get(x / scale, z / scale)
                    + detail * small.get(x / detailScale, z / detailScale) - y) / falloff);
        }

        public Interval range() {
            return new Interval(-1000.0, 1000.0);
        }

        public int domainAxes() {
            return 3;
        }
    }

    /**
     * The End's island field: the central island, and noise islands beyond 1024 blocks; -0.84365 or below is void.
     * Like vanilla's, one value per 8-block cell (x / 8, z / 8).
     */
    public record Islands() implements Leaf {
        public DensitySampler compileSampler(CompileContext context) {
            Noise noise = new Noise(context.seed() ^ 0xE4DL);
            return (ctx, blockX, y, blockZ) -> {
                int x = blockX / 8 * 8, z = blockZ / 8 * 8;
                double centre = Math.max(-0.84375, 1.0 - Math.sqrt((double) x * x + (double) z * z) / 100.0);
                double far = (double) x * x + (double) z * z > 1024.0 * 1024.0 ? noise.get(x / 96.0, z / 96.0) * 1.5 - 0.9 : -1.0;
                return (float) Math.min(1.0, Math.max(-1.0, Math.max(centre, far)));
            };
        }

        public Interval range() {
            return new Interval(-1.0, 1.0);
        }

        public int domainAxes() {
            return 2;
        }
    }

    /** Solid where the island field f is above void, from y 56 - 8 - 40a to 56 + 10a (a = f + 0.84365): low, as vanilla's islands. */
    public record IslandSolid(DensityFunction islands) implements DensityFunction {
        public DensitySampler compileSampler(CompileContext context) {
            DensitySampler field = islands.compileSampler(context);
            return (ctx, x, y, z) -> {
                float f = field.sampleValue(ctx, x, 0, z);
                double a = f + 0.84365;
                return f <= -0.84365F ? -1.0F : (float) (Math.min(a * 10.0 - (y - 56), a * 40.0 + 8.0 + (y - 56)) / 8.0);
            };
        }

        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            DensityFunction inner = rule.rewrite(islands);
            return inner == islands ? this : new IslandSolid(inner);
        }

        public Interval range() {
            return new Interval(-1000.0, 1000.0);
        }

        public int domainAxes() {
            return 3;
        }
    }
}
