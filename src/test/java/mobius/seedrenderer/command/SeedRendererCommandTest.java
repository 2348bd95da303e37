package mobius.seedrenderer.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 16: /seedrenderer typed by an operator runs through the dispatcher to its report; bad input is refused there. */
class SeedRendererCommandTest {
    @Test
    void reportThenRefusals() throws Exception {
        Host host = Host.start(Host.Options.of(12345, 0, 0).details(0));
        // The game's own random-spread placement (the stand-in's, apart from the mod's) against the mod's sites.
        List<String> report = host.command("/seedrenderer structurevalidation 32");
        // Radius 32 spans chunks -32 to 32 on each axis: 65 × 65 = 4225.
        assertEquals("Seed 12345, comparing 4225 chunks against the game's own placement.", report.get(1), report.toString());
        for (String set : List.of("pillager outposts", "villages")) {
            assertTrue(report.stream().anyMatch(line -> line.matches(set + ": [1-9]\\d* in both, 0 only ours, 0 only theirs — 100% agreement")), report.toString());
        }
        assertTrue(host.command("seedrenderer status").contains("Real terrain: 0 real chunks generated"));
        // The spawn area is loaded when the server has started: the world's own surface is there to compare.
        List<String> surfaces = host.command("seedrenderer surfacevalidation");
        assertTrue(surfaces.get(0).matches("Surfaces: [1-9]\\d* columns compared, .*"), surfaces.toString());

        // The argument bounds: no 0 samples, no radius of 0, no word for a number; and operators only.
        for (String refused : List.of("seedrenderer samplervalidation 0", "seedrenderer surfacevalidation 16 0",
                "seedrenderer structurevalidation four", "seedrenderer benchmarkchunks 4097", "seedrenderer nothing")) {
            assertThrows(CommandSyntaxException.class, () -> host.command(refused), refused);
        }
        // Refused at level 0; at level 2 the result matches the default sender's.
        assertThrows(CommandSyntaxException.class, () -> host.command("seedrenderer status", 0));
        assertEquals(host.command("seedrenderer status"), host.command("seedrenderer status", 2));
    }
}
