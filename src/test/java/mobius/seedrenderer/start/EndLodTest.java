/*
 * Reads every column of the End sections and compares it with the End generator's own base height.
 * Columns with base 0 must have no top span, and every other column must be topped with end stone
 * at exactly that height. Land columns are then counted as main island or outer islands by their
 * distance from the origin. A second test collects obsidian-topped columns for seeds 777 and 778
 * and checks ten distinct pillar heights near the centre, different between the seeds.
 */
package mobius.seedrenderer.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 4: DH gets End sections with the main island at the centre, outer islands and void between, and the seed's pillars. */
class EndLodTest {
    @Test
    void islandsAndVoid() throws Exception {
        // Trees and structures are off, so each column's top span is bare terrain and can match
        // the generator's base height.
        Host host = Host.start(Host.Options.of(777, 1024, 0).details(1, 4).config("trees", false).config("structures", false));
        int main = 0, outer = 0, empty = 0;
        for (Host.Section section : host.sections.get(Level.END)) {
            for (int x = 0; x < 64; x++) {
                for (int z = 0; z < 64; z++) {
                    int blockX = section.blockX(x), blockZ = section.blockZ(z);
                    int base = Lods.baseHeight(host, Level.END, blockX, blockZ);
                    Host.Span top = section.top(x, z);
                    if (base == 0) {
                        assertNull(top, blockX + " " + blockZ);
                        empty++;
                        continue;
                    }
                    assertEquals("minecraft:end_stone", top.block());
                    assertEquals(base, top.top(), blockX + " " + blockZ);
                    // The squares are taken in long so large coordinates cannot overflow int. For
                    // example, x 1000 and z 300 give 1,090,000, which is not below 1,048,576, so
                    // that column counts as outer.
                    if ((long) blockX * blockX + (long) blockZ * blockZ < 1024L * 1024L) main++;
                    else outer++;
                }
            }
        }
        assertTrue(main > 0 && outer > 100 && empty > 1000, main + " main island, " + outer + " outer islands, " + empty + " void");
    }

    /** Columns topped with obsidian around 0,0, by position: ten pillars of heights 76 + 3k on a ring, in the seed's order. */
    static Map<String, Integer> pillars(long seed) throws Exception {
        Host host = Host.start(Host.Options.of(seed, 0, 0).details(1, 0).config("trees", false).config("structures", false));
        Map<String, Integer> tops = new TreeMap<>();
        for (Host.Section section : host.sections.get(Level.END)) {
            for (int x = 0; x < 64; x++) {
                for (int z = 0; z < 64; z++) {
                    Host.Span top = section.top(x, z);
                    if (top != null && top.block().equals("minecraft:obsidian")) tops.put(section.blockX(x) + " " + section.blockZ(z), top.top());
                }
            }
        }
        // The host is stopped before returning, so the next seed's call to start does not overlap
        // it.
        host.stop();
        return tops;
    }

    @Test
    void pillarsFromTheSeed() throws Exception {
        Map<String, Integer> one = pillars(777), other = pillars(778);
        assertEquals(10, one.values().stream().distinct().count(), one.toString());
        // The range 76 to 103 in steps of 3 holds exactly ten heights, since (103 - 76) / 3 = 9.
        // Ten distinct values therefore means every one of those heights appears.
        assertTrue(one.values().stream().allMatch(h -> h >= 76 && h <= 103 && (h - 76) % 3 == 0), one.toString());
        // Keys are "x z" strings, split back into coordinates here; every pillar column must lie
        // within 48 blocks of 0,0.
        assertTrue(one.keySet().stream().map(at -> at.split(" ")).allMatch(at -> Math.hypot(Integer.parseInt(at[0]), Integer.parseInt(at[1])) < 48), one.keySet().toString());
        // The maps hold both positions and heights, so a difference in either one separates the
        // two seeds.
        assertNotEquals(one, other);
    }
}
