package mobius.seedrenderer.start;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import standin.Host;

/** Reading what the start's DH got back, and running the start in a JVM of its own. */
public final class Lods {
    /**
     * Static helpers only; not instantiated.
     */
    private Lods() {
    }

    /** Blocks by kind over every column of the sections, one column deep. */
    static Map<String, Integer> kinds(List<Host.Section> sections) {
        Map<String, Integer> kinds = new TreeMap<>();
        for (Host.Section section : sections) {
            for (int x = 0; x < 64; x++) {
                for (int z = 0; z < 64; z++) {
                    // substring(10) drops the "minecraft:" prefix, which assumes every block is in
                    // that namespace. top − bottom is the span's height in blocks, summed per
                    // kind.
                    section.spans(x, z).forEach(s -> kinds.merge(s.block().substring(10), s.top() - s.bottom(), Integer::sum));
                }
            }
        }
        // Air is dropped so the maps hold only what was placed.
        kinds.remove("air");
        return kinds;
    }

    /** The level's own generator's answer: 1 + the highest solid y of its density. */
    static int baseHeight(Host host, ResourceKey<Level> dimension, int x, int z) {
        ServerLevel level = host.levels.get(dimension).level();
        // OCEAN_FLOOR_WG skips water, so for wet columns this is the seabed, not the water's
        // surface.
        return level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level,
                level.getChunkSource().randomState());
    }

    /** Runs the start's example in a JVM of its own, with a flag and a class path entry first; rc and output. */
    public static String[] runStart(String flag, String firstOnClassPath, String... args) throws Exception {
        return runJava(List.of(flag), firstOnClassPath, "standin.Start", args);
    }

    /** Runs a main class in a JVM of its own (with this one's agent), JVM flags and a class path entry first; rc and output. */
    public static String[] runJava(List<String> flags, String firstOnClassPath, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(flags);
        // Java agents of this JVM are passed on, so the child runs under the same instrumentation.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-javaagent")).forEach(command::add);
        // The given entry comes before this JVM's class path, so its resources shadow the shipped
        // ones.
        command.addAll(List.of("-cp", firstOnClassPath + java.io.File.pathSeparator + System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        Process start = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the child. stderr
        // is merged into it.
        String out = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(start.waitFor()), out};
    }
}
