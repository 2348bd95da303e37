// The start's example: runs the Host for a seed and a player position and prints the LODs DH got back.
package standin;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Usage: Start [seed] [player x] [player z] [--screen] [--client] [--extra=ceiling,flat,ownheights] [--realTerrain=R] [--command=LINE ...]. Per dimension: a grid of top block and height, the block kinds and any obsidian pillars. */
public final class Start {
    public static void main(String[] all) throws Exception {
        List<String> flags = java.util.Arrays.stream(all).filter(a -> a.startsWith("--")).toList();
        String[] args = java.util.Arrays.stream(all).filter(a -> !a.startsWith("--")).toArray(String[]::new);
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 12345L;
        int x = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        int z = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        Host host = Host.start(Operator.options(MixinReport.withExtendedDistance(Host.Options.of(seed, x, z)), flags));
        if (host.server.isHalted()) {
            System.out.println("The server halted after its start-up checks.");
            Operator.awaitChecks();
            System.exit(0);
        }
        System.out.println("Seed " + seed + ", player at " + x + " " + z + "; told on joining: " + host.player.messages);
        for (Map.Entry<ResourceKey<Level>, List<Host.Section>> dimension : host.sections.entrySet()) {
            print(host, dimension.getKey(), dimension.getValue());
        }
        MixinReport.print(host);
        Probes.run(host);
        if (flags.contains("--screen")) ScreenFrame.show(System.out);
        if (flags.contains("--gpu") || Probes.on("gpuRender") || Probes.on("gpuTrial")) RenderThread.show(host, System.out);
        Playing.show(host);
        Operator.run(host, flags);
        if (flags.contains("--client")) RemoteClient.show(host);
        host.stop();
        host = null; // the world is closed: a leak check should find nothing of it held here
        Operator.awaitChecks();
        System.exit(0);
    }

    private static void print(Host host, ResourceKey<Level> dimension, List<Host.Section> sections) {
        var generator = host.generator(dimension);
        System.out.println();
        System.out.println("== " + dimension.identifier() + ": " + (generator == null ? "no generator bound"
                : generator.getClass().getSimpleName() + ", data detail " + generator.getSmallestDataDetailLevel()
                + ".." + generator.getLargestDataDetailLevel()) + ", " + sections.size() + " sections");
        if (sections.isEmpty()) return;
        Host.Section here = sections.stream().filter(s -> s.dataDetail() == sections.get(0).dataDetail()
                && s.blockX(0) <= host.options.x() && host.options.x() <= s.blockX(63)
                && s.blockZ(0) <= host.options.z() && host.options.z() <= s.blockZ(63)).findFirst().orElse(sections.get(0));
        System.out.println("detail " + here.dataDetail() + " section x " + here.blockX(0) + ".." + here.blockX(63) + ", z "
                + here.blockZ(0) + ".." + here.blockZ(63) + ": ground block and its top, every 8th column from the 4th (rows z, columns x)");
        for (int relZ = 4; relZ < 64; relZ += 8) {
            StringBuilder row = new StringBuilder();
            for (int relX = 4; relX < 64; relX += 8) {
                Host.Span ground = here.floor(relX, relZ);
                row.append(ground == null ? String.format("%-13s", "void") : String.format("%-9.9s%4d", shortName(ground.block()), ground.top()));
            }
            System.out.println(row);
        }
        Map<Integer, Map<String, Integer>> tops = new TreeMap<>(), blocks = new TreeMap<>();
        Map<Integer, Integer> counts = new TreeMap<>();
        Map<Integer, int[]> pillars = new TreeMap<>(); // obsidian tops at the finest detail: height -> x sum, z sum, columns
        for (Host.Section section : sections) {
            counts.merge(section.dataDetail(), 1, Integer::sum);
            for (int relX = 0; relX < 64; relX++) {
                for (int relZ = 0; relZ < 64; relZ++) {
                    Host.Span top = section.top(relX, relZ);
                    tops.computeIfAbsent(section.dataDetail(), d -> new TreeMap<>()).merge(top == null ? "void" : shortName(top.block()), 1, Integer::sum);
                    if (top != null && top.block().equals("minecraft:obsidian") && section.dataDetail() == sections.get(0).dataDetail()) {
                        int[] pillar = pillars.computeIfAbsent(top.top(), h -> new int[3]);
                        pillar[0] += section.blockX(relX);
                        pillar[1] += section.blockZ(relZ);
                        pillar[2]++;
                    }
                    for (Host.Span span : section.spans(relX, relZ)) {
                        if (!span.air()) blocks.computeIfAbsent(section.dataDetail(), d -> new TreeMap<>())
                                .merge(shortName(span.block()), span.top() - span.bottom(), Integer::sum);
                    }
                }
            }
        }
        for (int detail : counts.keySet()) {
            System.out.println("detail " + detail + " (" + (1 << detail) + " blocks per column), " + counts.get(detail)
                    + " sections: top block of each column " + tops.get(detail));
            System.out.println("  blocks by kind, one column deep: " + blocks.get(detail));
        }
        if (pillars.isEmpty()) return;
        StringBuilder line = new StringBuilder("obsidian pillars, top at middle x z:");
        pillars.forEach((top, p) -> line.append(' ').append(top).append(" at ").append(p[0] / p[2]).append(' ').append(p[1] / p[2]).append(','));
        System.out.println(line.substring(0, line.length() - 1));
    }

    private static String shortName(String block) {
        return block.substring(block.indexOf(':') + 1);
    }
}
