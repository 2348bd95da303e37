// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.EndSpikeFeature: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;

public class EndSpikeFeature {
    /**
     * The level's ten obsidian pillars, evenly on a ring of radius 42 around 0,0: size k = 0..9 (radius 2 + k/3,
     * height 76 + 3k) in an order the world seed shuffles. The game cages two of them; nothing here reads that.
     */
    public static List<EndSpike> getSpikesForLevel(WorldGenLevel level) {
        List<Integer> sizes = new ArrayList<>();
        for (int k = 0; k < 10; k++) sizes.add(k);
        // Minecraft shuffles by 16 bits drawn from the seed, not java.util.Random.
        Collections.shuffle(sizes, new Random(level.getSeed()));
        List<EndSpike> spikes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            double angle = 2.0 * Math.PI * i / 10;
            int k = sizes.get(i);
            spikes.add(new EndSpike(Mth.floor(42.0 * Math.cos(angle)), Mth.floor(42.0 * Math.sin(angle)), 2 + k / 3, 76 + 3 * k));
        }
        return spikes;
    }

    public record EndSpike(int getCenterX, int getCenterZ, int getRadius, int getHeight) {
    }
}
