// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

/** Its input sampled at the corners of cellSizeXz x cellSizeY cells and interpolated trilinearly between them. */
public record InterpolatedFunction(DensityFunction input, int cellSizeXz, int cellSizeY) implements DensityFunction {
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = input.compileSampler(context);
        return (ctx, x, y, z) -> {
            int cx = Math.floorDiv(x, cellSizeXz), cy = Math.floorDiv(y, cellSizeY), cz = Math.floorDiv(z, cellSizeXz);
            float ax = (x - cx * cellSizeXz) / (float) cellSizeXz;
            float ay = (y - cy * cellSizeY) / (float) cellSizeY;
            float az = (z - cz * cellSizeXz) / (float) cellSizeXz;
            float value = 0.0F;
            for (int c = 0; c < 8; c++) {
                int dx = c & 1, dy = c >> 1 & 1, dz = c >> 2;
                float weight = (dx == 1 ? ax : 1 - ax) * (dy == 1 ? ay : 1 - ay) * (dz == 1 ? az : 1 - az);
                if (weight != 0.0F) {
                    value += weight * in.sampleValue(ctx, (cx + dx) * cellSizeXz, (cy + dy) * cellSizeY, (cz + dz) * cellSizeXz);
                }
            }
            return value;
        };
    }

    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(input);
        return in == input ? this : new InterpolatedFunction(in, cellSizeXz, cellSizeY);
    }

    public Interval range() {
        return input.range();
    }

    public int domainAxes() {
        return input.domainAxes();
    }
}
