// Stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.Noise: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.synth;

/** Seeded smooth value noise in [-1, 1]: trilinear between hashed lattice values, smoothstepped. */
public class Noise {
    private final long seed;

    public Noise(long seed) {
        this.seed = seed * 0x9E3779B97F4A7C15L + 0x632BE59BD9B4E019L;
    }

    public double get(double x, double z) {
        return get(x, 0.0, z);
    }

    public double get(double x, double y, double z) {
        long x0 = (long) Math.floor(x), y0 = (long) Math.floor(y), z0 = (long) Math.floor(z);
        double fx = fade(x - x0), fy = fade(y - y0), fz = fade(z - z0);
        double v = 0.0;
        for (int c = 0; c < 8; c++) {
            int dx = c & 1, dy = c >> 1 & 1, dz = c >> 2;
            v += lattice(x0 + dx, y0 + dy, z0 + dz) * (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
        }
        return v;
    }

    private static double fade(double t) {
        return t * t * (3 - 2 * t);
    }

    private double lattice(long x, long y, long z) {
        long h = seed ^ x * 0x27D4EB2F165667C5L ^ y * 0x165667B19E3779F9L ^ z * 0x85EBCA77C2B2AE63L;
        h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 29) * 0x94D049BB133111EBL;
        h ^= h >>> 32;
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }
}
