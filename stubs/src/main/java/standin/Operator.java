// The start's operator: types command lines as the player, runs server ticks, and waits for the mod's check threads.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** What an operator does at the keyboard of the hosted world, and the start's options for it. */
public final class Operator {
    /** The owner of an integrated world with commands allowed has permission level 4. */
    public static final int OWNER = 4;

    private Operator() {
    }

    /** Types {@code line} as the player through the host's dispatcher: the lines sent back, failures marked. */
    static List<String> command(Host host, String line, int permission) throws CommandSyntaxException {
        CommandSourceStack source = new CommandSourceStack(host.player.level(), host.player.position(), permission);
        host.commands.execute(line, source);
        List<String> out = new ArrayList<>(source.successes().stream().map(Component::getString).toList());
        source.failures().forEach(failure -> out.add("failed: " + failure.getString()));
        return out;
    }

    /** Ends {@code ticks} server ticks, fewer if the server halts. */
    static void tick(Host host, int ticks) {
        for (int i = 0; i < ticks && !host.server.isHalted(); i++) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(host.server);
    }

    /** Waits for the mod's check threads (the End check, the leak check): the game would run on while they work. */
    public static void awaitChecks() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("SeedGen") && thread.getName().endsWith(" check")) thread.join();
        }
    }

    /**
     * --extra=ceiling,flat,ownheights adds those levels to the world (Host.Extra); --realTerrain=R turns real terrain on
     * with a radius of R chunks, in seedgen.json before the mod loads.
     */
    static Host.Options options(Host.Options options, List<String> flags) {
        String extras = value(flags, "--extra=");
        for (String name : extras == null ? new String[0] : extras.split(",")) {
            options = options.extra(Arrays.stream(Host.Extra.values()).filter(extra -> extra.name().replace("_", "").equalsIgnoreCase(name))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("No extra level " + name + ": ceiling, flat or ownheights")));
        }
        String radius = value(flags, "--realTerrain=");
        return radius == null ? options : options.config("realTerrain", true).config("realTerrainRadiusChunks", Integer.parseInt(radius));
    }

    /**
     * The start's operator options, after the LODs: with --realTerrain=R, ticks until the real chunks around the player
     * stop growing, printing the progress; then each --command=LINE is typed and its lines printed.
     */
    static void run(Host host, List<String> flags) {
        if (value(flags, "--realTerrain=") != null) {
            ServerLevel overworld = host.server.overworld();
            System.out.println();
            int ticks = 0, before = -1;
            while (overworld.getChunkSource().getLoadedChunksCount() != before) {
                before = overworld.getChunkSource().getLoadedChunksCount();
                tick(host, 20);
                ticks += 20;
                System.out.println("real terrain after " + ticks + " ticks: " + overworld.getChunkSource().getLoadedChunksCount() + " full chunks in the Overworld");
            }
            flags = new ArrayList<>(flags);
            flags.add("--command=seedrenderer status");
        }
        for (String flag : flags) {
            if (!flag.startsWith("--command=")) continue;
            String line = flag.substring("--command=".length()).replaceFirst("^/", "");
            System.out.println();
            System.out.println("> /" + line);
            try {
                command(host, line, OWNER).forEach(sent -> System.out.println("  " + sent));
            } catch (CommandSyntaxException refused) {
                System.out.println("  refused: " + refused.getMessage());
            }
        }
    }

    private static String value(List<String> flags, String prefix) {
        return flags.stream().filter(flag -> flag.startsWith(prefix)).map(flag -> flag.substring(prefix.length())).findFirst().orElse(null);
    }
}
