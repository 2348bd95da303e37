// The start's part for the developer probes (job 19): enough built and generated sections for their reports.
package standin;

import java.util.List;

import com.seibel.distanthorizons.core.level.ClientLevelModule;

import net.minecraft.world.level.Level;

/** With renderProbe, frames over the Overworld's sections until 250 are built; with queueProbe, generation passes until 250 are made. */
public final class Probes {
    /** How many sections the probes' reports wait for. */
    public static final int REPORT_EVERY = 250;

    private Probes() {
    }

    /** A switch as the mod's mixin plugin reads it: on for any value but "false". */
    public static boolean on(String name) {
        String value = System.getProperty("seedrenderer." + name);
        return value != null && !"false".equalsIgnoreCase(value.trim());
    }

    public static void run(Host host) {
        List<Host.Section> sections = host.sections.getOrDefault(Level.OVERWORLD, List.of());
        ClientLevelModule client = host.clientLevels.get(Level.OVERWORLD);
        if (on("renderProbe") && client != null && !sections.isEmpty()) {
            long[] positions = sections.stream().mapToLong(Host.Section::pos).toArray();
            for (int built = 0; built < REPORT_EVERY; built += positions.length) client.render(positions);
        }
        if (on("queueProbe")) {
            int made = host.sections.values().stream().mapToInt(List::size).sum();
            for (int more = 1; made < REPORT_EVERY && more > 0; made += more) more = host.generate(Level.OVERWORLD, host.options.details()).size();
        }
    }
}
