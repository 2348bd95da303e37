// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.DensityBuffer: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class DensityBuffer {
    private final float[] values;

    public DensityBuffer(int size) {
        this.values = new float[size];
    }

    public void set(int index, float value) {
        values[index] = value;
    }

    public float get(int index) {
        return values[index];
    }
}
