package mobius.seedrenderer.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 5: the example started with -Dseedrenderer.inert=true binds no generator, and the joining player is told. */
class InertStandDownTest {
    @Test
    void inertBindsNothing() throws Exception {
        // A JVM flag, read as the mixins load: so a JVM of its own, running the start's example.
        String[] run = Lods.runStart("-Dseedrenderer.inert=true", "", "5", "0", "0");
        assertEquals("0", run[0], run[1]);
        assertTrue(run[1].contains("told on joining: [SeedGen stood down: Off. Turning it on applies to the next world you load.]"), run[1]);
        for (String dimension : List.of("overworld", "the_nether", "the_end")) {
            assertTrue(run[1].contains("== minecraft:" + dimension + ": no generator bound, 0 sections"), run[1]);
        }
    }
}
