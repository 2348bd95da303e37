/*
 * Sets the throughput preset's values as system properties, then starts one Host. Each test drives
 * the DH class it scales and checks the value took effect: the render loader's thread priority,
 * the generation in-flight window, the propagation delay, the save delay and the limits line. The
 * save-delay and preset tests launch this class's main in a separate JVM with a flag or game
 * directory. The child prints the limits line, and with the save-delay switch it also prints one
 * timed save. The parent parses that output with regexes.
 */
package mobius.seedrenderer.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.file.fullDatafile.DelayedFullDataSourceSaveCache;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataUpdatePropagatorV2;
import com.seibel.distanthorizons.core.generation.queues.WorldGenerationQueue;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;
import com.seibel.distanthorizons.core.util.threading.DhThreadFactory;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mobius.seedrenderer.start.Lods;

import net.minecraft.world.level.Level;

import standin.Host;
import standin.Playing;

/** Job 11, the rest of the throughput preset: each value reaches the DH method it scales. */
class ThroughputTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // 12 exceeds Thread.MAX_PRIORITY (10), so the priority test and the child JVM both expect
        // it clamped to 10.
        System.setProperty("seedrenderer.renderPriority", "12");
        // With threadCount set to 2 below, a scale of 3 gives a window of 3 × 2 per thread × 2
        // threads = 12.
        System.setProperty("seedrenderer.inFlightScale", "3");
        System.setProperty("seedrenderer.renderYieldQueue", "5");
        System.setProperty("seedrenderer.propagateDelayMs", "50");
        host = Host.start(Host.Options.of(7, 0, 0).details(0, 1));
    }

    /** The render loading executor's threads get the preset's priority, held to Java's range; other executors keep theirs. */
    @Test
    void renderPriority() {
        // Only the render loading factory picks up the preset; a DhThreadFactory built here with
        // NORM_PRIORITY keeps it.
        assertEquals(Thread.MAX_PRIORITY, ThreadPoolUtil.renderLoadingThreadFactory().newThread(() -> {}).getPriority());
        assertEquals(Thread.NORM_PRIORITY, new DhThreadFactory("DH World Gen", Thread.NORM_PRIORITY).newThread(() -> {}).getPriority());
    }

    /** The generation window is 3 times DH's 2 per thread, and DH's own once 5 sections wait. */
    @Test
    void inFlightWindowAndRenderYield() {
        // Set before the queue is built so the window is sized from two threads.
        WorldGenerationQueue.threadCount = 2;
        // generateLod returns a future that never completes, so every started task stays in
        // flight; all other methods return null.
        IDhApiWorldGenerator stuck = (IDhApiWorldGenerator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IDhApiWorldGenerator.class}, (proxy, method, args) -> method.getName().equals("generateLod") ? new CompletableFuture<Void>() : null);
        try (WorldGenerationQueue queue = new WorldGenerationQueue(stuck)) {
            assertEquals(12, queue.getMaxInFlightTaskCount());
            // Sixteen submissions start only 12, leaving 4 waiting.
            for (int i = 0; i < 16; i++) queue.submitRetrievalTask(i, (byte) 0);
            assertEquals(12, queue.getInProgressTaskCount());
            assertEquals(12, queue.getMaxInFlightTaskCount());
            // The 17th makes 5 waiting, which reaches renderYieldQueue, so the window drops back
            // to DH's own 2 × 2 = 4.
            queue.submitRetrievalTask(16, (byte) 0);
            assertEquals(4, queue.getMaxInFlightTaskCount());
        }
    }

    /** A section DH propagates reaches its children a propagation delay later: 50 ms, not DH's second. */
    @Test
    void propagateDelay() throws Exception {
        FullDataSourceV2 parent = host.sections.get(Level.OVERWORLD).get(0).data();
        // The test treats the section at detail 6 with doubled x and z as the child that
        // propagation fills.
        long child = DhSectionPos.encode((byte) 6, DhSectionPos.getX(parent.pos) * 2, DhSectionPos.getZ(parent.pos) * 2);
        try (FullDataSourceProviderV2 provider = new FullDataSourceProviderV2(new FullDataSourceV2Repo(dir.resolve("p.sqlite").toString()));
             FullDataUpdatePropagatorV2 propagator = new FullDataUpdatePropagatorV2(provider)) {
            // Without this flag the parent is not pushed down to its children.
            parent.applyToChildren = true; // as DH marks a section written from real chunks
            provider.update(parent);
            long started = System.currentTimeMillis();
            propagator.queueForPropagation(parent.pos);
            while (provider.get(child).isEmpty && System.currentTimeMillis() - started < 3000) Thread.sleep(5);
            long waited = System.currentTimeMillis() - started;
            assertFalse(provider.get(child).isEmpty);
            // 500 ms is well under DH's one-second delay, so passing shows the 50 ms setting was
            // used.
            assertTrue(waited < 500, waited + " ms");
        }
    }

    /** Off by default, DH's 10 s wait before a dirty section is saved; the saveDelayMs switch (a JVM flag) sets it. */
    @Test
    void saveDelay() throws Exception {
        List<FullDataSourceV2> saved = new ArrayList<>();
        // Without the switch, the cache still holds the write after 300 ms; closing it flushes the
        // write, so saved has one entry.
        try (DelayedFullDataSourceSaveCache cache = new DelayedFullDataSourceSaveCache(saved::add)) {
            cache.writeDataSourceToSaveCache(FullDataSourceV2.createEmpty(1));
            Thread.sleep(300);
            assertTrue(saved.isEmpty());
        }
        assertEquals(1, saved.size(), "saved on close");

        // The child JVM gets the switch; run[0] must be the exit code "0", and run[1] is the
        // output searched below.
        String[] run = run("-Dseedrenderer.saveDelayMs=50");
        assertEquals("0", run[0], run[1]);
        // The output must show SaveDelayMixin, which shows the switch took effect in the child.
        assertTrue(run[1].contains("SaveDelayMixin"), run[1]);
        var waited = java.util.regex.Pattern.compile("saved after (\\d+) ms").matcher(run[1]);
        assertTrue(waited.find(), run[1]);
        // The save came after at least the 50 ms delay and well before DH's 10 s.
        assertTrue(Integer.parseInt(waited.group(1)) >= 50 && Integer.parseInt(waited.group(1)) < 2000, run[1]);
    }

    /** The start's line of DH's side, CONSERVATIVE in a world of its own (a JVM of its own), against this JVM's default AGGRESSIVE. */
    @Test
    void dhSideFollowsThePreset() throws Exception {
        // createDirectories returns the config directory, and its parent is the game directory
        // passed as fabric.gameDir.
        Path game = Files.createDirectories(dir.resolve("conservative/config")).getParent();
        Files.writeString(game.resolve("config/seedgen.json"), "{\"defaultsFrom\": 8, \"throughput\": \"CONSERVATIVE\"}");
        String[] run = run("-Dfabric.gameDir=" + game);
        assertEquals("0", run[0], run[1]);
        // Group 1 is the queue cap, group 2 the loader priority and group 3 the render-thread
        // budget; the in-flight number is matched but not captured.
        String line = "DH's limits: retrieval queue cap (\\d+), generation in flight \\d+, render loader priority (\\d+), render-thread budget (\\d+) ms";
        // conservative reads the child's output; aggressive reads this JVM's limits, started with
        // the properties above.
        Matcher conservative = Pattern.compile(line).matcher(run[1]), aggressive = Pattern.compile(line).matcher(Playing.limits(host));
        assertTrue(conservative.find() && aggressive.find(), run[1]);
        // AGGRESSIVE's queue cap is four times CONSERVATIVE's.
        assertEquals(4 * Integer.parseInt(conservative.group(1)), Integer.parseInt(aggressive.group(1)));
        assertEquals("1", conservative.group(2));
        assertEquals("10", aggressive.group(2), "12 by the property, held to Java's range");
        assertEquals("33", conservative.group(3));
        assertEquals("133", aggressive.group(3));
    }

    /** The child JVM of saveDelay and dhSideFollowsThePreset: DH's side of the limits; with the switch, how long one dirty section waited. */
    public static void main(String[] args) throws Exception {
        // Starts a host with this JVM's properties and prints its limits line, which
        // dhSideFollowsThePreset parses.
        System.out.println(Playing.limits(Host.start(Host.Options.of(7, 0, 0).details(0, 0))));
        // Exits with status 0 when there is no save-delay switch, which the parent checks as
        // run[0].
        if (System.getProperty("seedrenderer.saveDelayMs") == null) System.exit(0);
        CompletableFuture<Long> saved = new CompletableFuture<>();
        long started = System.nanoTime();
        // The callback records the milliseconds between writing the source and the save.
        try (DelayedFullDataSourceSaveCache cache = new DelayedFullDataSourceSaveCache(source -> saved.complete((System.nanoTime() - started) / 1_000_000))) {
            cache.writeDataSourceToSaveCache(FullDataSourceV2.createEmpty(1));
            // saved.get() blocks until the delayed save fires, so the printed time is the real
            // wait.
            System.out.println("saved after " + saved.get() + " ms");
        }
        System.exit(0);
    }

    /**
     * Runs this class's main in a new JVM with the one flag.
     */
    static String[] run(String flag) throws Exception {
        return Lods.runJava(List.of(flag), "", ThroughputTest.class.getName());
    }
}
