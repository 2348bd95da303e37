// Stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.NormalNoise: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

public class NormalNoise {
    /** A registered noise: its first octave and the amplitudes of the octaves. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
    }
}
