/*
 * Runs the start's example in separate JVMs with developer switches and reads their output. The
 * basisCheck switch must log a round trip for all three message kinds at format 8 and match
 * heights and biomes for each dimension rebuilt from seed 7. The printCheck switch, with an
 * unreadable zip in the datapacks folder, must log server lines and no client lines. Both runs
 * must end with the halt line and exit code 0.
 */
package mobius.seedrenderer.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: a start-up check logs its report on SERVER_STARTED and halts the server: no one joins, no LODs. */
class StartupCheckTest {
    @Test
    void basisCheckReportsThenHalts() throws Exception {
        // Seed 7 at 0, 0. The expected lines below quote the same seed for all three dimensions.
        String[] run = Lods.runStart("-Dseedrenderer.basisCheck=true", "", "7", "0", "0");
        assertEquals("0", run[0], run[1]);
        assertTrue(run[1].contains("[basisCheck] format 8 round trip: mods ok, world ok, refusal ok"), run[1]);
        // Each dimension must show all 15 sampled heights and all 15 biomes identical, with a
        // worst height gap of 0.
        for (String dimension : new String[] {"overworld (seed 7, type minecraft:overworld)", "the_nether (seed 7, type minecraft:nether)", "the_end (seed 7, type minecraft:end)"}) {
            assertTrue(run[1].contains("[basisCheck] minecraft:" + dimension + ": 15/15 heights identical (worst gap 0), 15/15 biomes identical"), run[1]);
        }
        // The trailing newline requires this exact text to end its line.
        assertTrue(run[1].contains("[basisCheck] every dimension rebuilt from its seed matches the real one\n"), run[1]);
        assertTrue(run[1].contains("The server halted after its start-up checks."), run[1]);
        // The server halts before anyone joins, so the joining message must never appear.
        assertFalse(run[1].contains("told on joining"), run[1]);
    }

    /** The print check with a client data pack that cannot be read: no client registries, the server's lines, then the halt. */
    @Test
    void printCheckWithAnUnreadablePackHalts(@TempDir Path dir) throws Exception {
        // A file named like a zip but holding plain text, placed where the data pack folder of the
        // game dir will be read.
        Files.writeString(Files.createDirectories(dir.resolve("datapacks")).resolve("broken.zip"), "not a zip");
        // runJava is called directly so that two JVM flags can be passed, the switch and the game
        // dir that holds the broken pack.
        String[] run = Lods.runJava(List.of("-Dseedrenderer.printCheck=true", "-Dfabric.gameDir=" + dir), "", "standin.Start", "7", "0", "0");
        assertEquals("0", run[0], run[1]);
        assertTrue(run[1].contains("[printCheck] server worldgen/noise_settings -> "), run[1]);
        // The unreadable pack means no client registries, so no client lines may be printed.
        assertFalse(run[1].contains("[printCheck] client worldgen/noise_settings"), run[1]);
        assertTrue(run[1].contains("The server halted after its start-up checks."), run[1]);
    }
}
