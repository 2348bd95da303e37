/*
 * Starts a host with three extra levels, each built so that SeedGen cannot read its terrain. The
 * three vanilla dimensions must get SeedWorldGenerator, while each extra level gets no generator
 * and no sections. The player must be told why for the Flat and OwnHeights levels. After that host
 * stops, SeedGen is disabled on the shared config and a new host is started. That host must bind
 * no generator and send exactly one message.
 */
package mobius.seedrenderer.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.dh.SeedWorldGenerator;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 5: levels SeedGen cannot read, and SeedGen turned off, bind no generator, and the joining player is told why. */
class StandDownTest {
    /**
     * Everything the host's player has been sent, as plain strings in arrival order.
     */
    static List<String> told(Host host) {
        return host.player.messages.stream().map(Component::getString).toList();
    }

    /**
     * Finds the level whose path is the lower-cased enum name, such as FLAT becoming "flat".
     * orElseThrow fails the test when the host has no such level.
     */
    static ResourceKey<Level> extra(Host host, Host.Extra extra) {
        return host.levels.keySet().stream().filter(k -> k.identifier().getPath().equals(extra.name().toLowerCase())).findFirst().orElseThrow();
    }

    @Test
    void unreadableLevelsThenTurnedOff() throws Exception {
        Host host = Host.start(Host.Options.of(5, 0, 0).details(0).extra(Host.Extra.CEILING).extra(Host.Extra.FLAT).extra(Host.Extra.OWN_HEIGHTS));
        for (var dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            assertInstanceOf(SeedWorldGenerator.class, host.generator(dimension));
        }
        // Covers every Extra constant, including CEILING, whose message is not checked below.
        for (Host.Extra extra : Host.Extra.values()) {
            assertNull(host.generator(extra(host, extra)), extra.name());
            assertTrue(host.sections.get(extra(host, extra)).isEmpty());
        }
        List<String> told = told(host);
        assertTrue(told.stream().anyMatch(line -> line.startsWith("SeedGen stood down: Off: Flat makes this dimension's terrain in its own code")), told.toString());
        assertTrue(told.stream().anyMatch(line -> line.startsWith("SeedGen stood down: Off: OwnHeights makes this dimension's terrain in its own code, not in the noise it publishes")), told.toString());
        host.stop();

        // Turned off in the settings: the next world binds nothing, and the player hears it once, and nothing of the last world.
        SeedGenConfig.get().enabled = false;
        host = Host.start(Host.Options.of(5, 0, 0).details(0));
        for (var dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            assertNull(host.generator(dimension));
        }
        // An exact list check: one line, and nothing carried over from the earlier host's player.
        assertEquals(List.of("SeedGen stood down: Off. Turning it on applies to the next world you load."), told(host));
    }
}
