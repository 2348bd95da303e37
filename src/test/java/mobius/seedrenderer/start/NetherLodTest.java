package mobius.seedrenderer.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 3: DH gets Nether sections with a floor, a lava sea and a ceiling where the Nether's noise has them. */
class NetherLodTest {
    @Test
    void floorLavaSeaAndCeiling() throws Exception {
        // Every third column is sampled: 22 × 22 columns per section.
        Host host = Host.start(Host.Options.of(12345, 300, 200).details(1, 0).config("trees", false).config("structures", false));
        ServerLevel level = host.levels.get(Level.NETHER).level();
        int underLava = 0, dry = 0;
        for (Host.Section section : host.sections.get(Level.NETHER)) {
            for (int x = 0; x < 64; x += 3) {
                for (int z = 0; z < 64; z += 3) {
                    int blockX = section.blockX(x), blockZ = section.blockZ(z);
                    List<Host.Span> spans = section.spans(x, z);
                    // The ceiling: bedrock on top of the noise's highest solid block, netherrack under it.
                    assertEquals("minecraft:bedrock", spans.get(0).block());
                    assertEquals(Lods.baseHeight(host, Level.NETHER, blockX, blockZ), spans.get(0).top());
                    assertEquals("minecraft:netherrack", spans.get(1).block());
                    assertEquals("minecraft:bedrock", spans.get(spans.size() - 1).block());
                    // The floor: the first open block over the bottom's solid run, as the generator's own column says.
                    NoiseColumn column = level.getChunkSource().getGenerator().getBaseColumn(blockX, blockZ, level, level.getChunkSource().randomState());
                    // The floor is the first y, counting up from 1, whose block differs from the
                    // block at y 0.
                    int floor = 1;
                    while (column.getBlock(floor).is(column.getBlock(0).getBlock())) floor++;
                    // The last open span in the top-down list, i.e. the lowest air or lava span,
                    // sits on the floor.
                    Host.Span open = spans.stream().filter(s -> s.air() || s.block().endsWith(":lava")).reduce((a, b) -> b).orElseThrow();
                    assertEquals(floor, open.bottom(), blockX + " " + blockZ + " " + spans);
                    // The lava sea reaches y 32: floors below it lie under lava whose span top is
                    // 32, and higher floors are open air.
                    if (floor < 32) {
                        underLava++;
                        assertEquals("minecraft:lava", open.block());
                        assertEquals(32, open.top());
                    } else {
                        dry++;
                        assertTrue(open.air());
                    }
                }
            }
        }
        // Both cases must occur often enough for the checks to mean something.
        assertTrue(underLava > 20 && dry > 20, underLava + " under lava, " + dry + " dry");
    }
}
