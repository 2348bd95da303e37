// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.EndSpikeFeature: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;

import net.minecraft.world.level.WorldGenLevel;

public class EndSpikeFeature {
    /** No spikes here (the game's are ten seed-shuffled pillars on a ring). */
    public static List<EndSpike> getSpikesForLevel(WorldGenLevel level) {
        return List.of();
    }

    public record EndSpike(int getCenterX, int getCenterZ, int getRadius, int getHeight) {
    }
}
