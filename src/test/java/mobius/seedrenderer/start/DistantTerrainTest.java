/*
 * Starts a host with distantTerrain FULL, then stops it and starts another after SMOOTH is set on
 * the shared SeedGenConfig instance. For each host it checks FastDistantTerrain's summary text and
 * the overworld generator's largest data detail level. It also checks the generation step stored
 * for every column of every overworld section.
 */
package mobius.seedrenderer.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;

import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.dh.ExtendedLod;
import mobius.seedrenderer.dh.FastDistantTerrain;
import mobius.seedrenderer.dh.ThroughputLimits;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 20: FULL and SMOOTH give the generator's detail range and the generation step FastDistantTerrain states. */
class DistantTerrainTest {
    /**
     * Each section holds 64 by 64 = 4096 step bytes. In smooth mode a section above detail 0 must
     * be SURFACE throughout, while detail 0 sections, and every section in full mode, must be
     * LIGHT.
     */
    static void assertSteps(Host host, boolean smooth) {
        for (Host.Section section : host.sections.get(Level.OVERWORLD)) {
            EDhApiWorldGenerationStep step = smooth && section.dataDetail() > 0 ? EDhApiWorldGenerationStep.SURFACE : EDhApiWorldGenerationStep.LIGHT;
            for (int i = 0; i < 64 * 64; i++) {
                assertEquals(step.value, section.data().columnGenerationSteps.getByte(i), "detail " + section.dataDetail());
            }
        }
    }

    @Test
    void fullThenSmooth() throws Exception {
        Host host = Host.start(Host.Options.of(9, 0, 0).details(0, 0, 3).config("distantTerrain", "FULL"));
        assertTrue(FastDistantTerrain.summary().startsWith("full detail"));
        // In FULL mode the largest level comes from ExtendedLod applied to the throughput maximum,
        // not from FastDistantTerrain.
        assertEquals(ExtendedLod.largestDetailLevel((byte) ThroughputLimits.MAX_DETAIL_ABOVE_BLOCK), host.generator(Level.OVERWORLD).getLargestDataDetailLevel());
        assertEquals(2, host.sections.get(Level.OVERWORLD).size());
        assertSteps(host, false);
        host.stop();

        // Chosen on the settings screen; the next world's generators follow.
        SeedGenConfig.get().distantTerrain = SeedGenConfig.DistantTerrain.SMOOTH;
        host = Host.start(Host.Options.of(9, 0, 0).details(0, 0, 3));
        assertTrue(FastDistantTerrain.summary().startsWith("smooth, coarse sections up to detail level "));
        assertEquals(FastDistantTerrain.largestDetailLevel(), host.generator(Level.OVERWORLD).getLargestDataDetailLevel());
        assertSteps(host, true);
    }
}
