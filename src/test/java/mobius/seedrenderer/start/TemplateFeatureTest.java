/*
 * Starts a host with the default config and checks that blocks found only in the structure, Nether
 * and End templates appear in each dimension's block totals. A second test runs the start twice in
 * separate JVMs, once without and once with unreadable tree files placed first on the class path.
 * It compares the lines each run prints. Only the Overworld's detail 0 line may differ; the
 * Nether's block totals must stay the same.
 */
package mobius.seedrenderer.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Template features: the shipped NBT templates are read and drawn in all three dimensions. */
class TemplateFeatureTest {

    @Test
    void structuresFungiFossilsAndChorusComeFromTheirTemplates(@TempDir Path gameDir) throws Exception {
        // No config options, so trees, structures and other features keep their defaults and
        // templates are drawn.
        Host host = Host.start(Host.Options.of(12345, 0, 0).gameDir(gameDir));
        Map<String, Integer> overworld = Lods.kinds(host.sections.get(Level.OVERWORLD));
        Map<String, Integer> nether = Lods.kinds(host.sections.get(Level.NETHER));
        Map<String, Integer> end = Lods.kinds(host.sections.get(Level.END));
        // Only the structure, Nether and End templates hold these blocks.
        assertTrue(overworld.containsKey("cobblestone") && overworld.containsKey("dark_oak_planks"), overworld.toString());
        assertTrue(nether.containsKey("crimson_stem") && nether.containsKey("nether_wart_block"), nether.toString());
        // Bone block is checked on its own, apart from the fungus blocks.
        assertTrue(nether.containsKey("bone_block"), nether.toString());
        assertTrue(end.containsKey("chorus_flower") && end.containsKey("chorus_plant"), end.toString());
    }

    @Test
    void treesAreDrawnFromTheirTemplates(@TempDir Path unreadable) throws Exception {
        // Unreadable tree files first on the class path: every species falls back to its drawn shape.
        Path trees = Files.createDirectories(unreadable.resolve("assets/seedrenderer/trees"));
        // Eight tree files are written as plain text under the same resource path, so they cannot
        // be read as NBT.
        for (String name : new String[] {"oak_1", "oak_2", "oak_3", "acacia_1", "acacia_2", "acacia_3", "dark_oak_1", "dark_oak_2"}) {
            Files.writeString(trees.resolve(name + ".nbt"), "not nbt");
        }
        // This run puts a path that is never created first on the class path, so it reads the tree
        // files found later on the class path. Game dirs a and b keep the two runs' files apart.
        String[] drawn = Lods.runStart("-Dfabric.gameDir=" + unreadable.resolve("a"), unreadable.resolve("none").toString(), "12345", "0", "0");
        // The temp dir comes first here, so its broken tree files are found before the others and
        // the run logs that a tree template could not be used.
        String[] fallback = Lods.runStart("-Dfabric.gameDir=" + unreadable.resolve("b"), unreadable.toString(), "12345", "0", "0");
        assertEquals("0", drawn[0], drawn[1]);
        assertTrue(fallback[1].contains("tree template"), fallback[1]);
        // Tree shapes change only the Overworld's first detail 0 line, so the Nether's block
        // totals must match between the two runs.
        assertNotEquals(overworldTops(drawn[1]), overworldTops(fallback[1]));
        assertEquals(netherTops(drawn[1]), netherTops(fallback[1]));
    }

    /**
     * Cuts the output between the overworld and the nether headers and takes the first line there
     * that starts with "detail 0 (".
     */
    private static String overworldTops(String out) {
        return out.substring(out.indexOf("== minecraft:overworld"), out.indexOf("== minecraft:the_nether")).lines()
                .filter(line -> line.startsWith("detail 0 (")).findFirst().orElseThrow();
    }

    /**
     * Takes everything after the nether header and its first line that starts with two spaces and
     * "blocks by kind".
     */
    private static String netherTops(String out) {
        return out.substring(out.indexOf("== minecraft:the_nether")).lines()
                .filter(line -> line.startsWith("  blocks by kind")).findFirst().orElseThrow();
    }
}
