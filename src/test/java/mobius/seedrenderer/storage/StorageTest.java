/*
 * Exercises Distant Horizons' SQLite storage as the Host wires it, and the reload queue of its
 * quad tree. One JDBC connection edits rows without the provider knowing, which shows whether
 * reads come from memory or from disk. A second test reads the durable-checkpoint and reload
 * counts that Playing.storage reports. A third times held reloads against the quiet and hold
 * limits set at startup. The cache counters and the coalescer are global, so the tests compare
 * before-and-after values or clear them first.
 */
package mobius.seedrenderer.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.enums.EDhDirection;
import com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;
import com.seibel.distanthorizons.core.render.QuadTree.LodRenderSection;
import com.seibel.distanthorizons.core.sql.repo.FullDataSourceV2Repo;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import mobius.seedrenderer.dh.AdjacencyCache;
import mobius.seedrenderer.dh.CompleteSectionCache;
import mobius.seedrenderer.dh.DurableSaveGuard;
import mobius.seedrenderer.dh.ReloadCoalescer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Playing;

/** Job 12 through the start: DH's repo reads answered from memory, the durable checkpoint as the player plays, reloads held and released. */
class StorageTest {
    /**
     * Static, so JUnit shares one directory across the class; each test opens its own file name in
     * it.
     */
    @TempDir
    static Path dir;
    static Host host;
    static List<Host.Section> sections;

    @BeforeAll
    static void start() throws Exception {
        // These are set before Host.start. The test below relies on the 300 ms quiet spell being
        // shorter than its 400 ms sleep, and its busy loop must be held at least the 600 ms cap.
        System.setProperty("seedrenderer.durableCheckpointMs", "0");
        System.setProperty("seedrenderer.reloadQuietMs", "300");
        System.setProperty("seedrenderer.reloadMaxHoldMs", "600");
        host = Host.start(Host.Options.of(12345, 0, 0).details(1, 0));
        // The generated overworld sections, shared read-only by every test here.
        sections = host.sections.get(Level.OVERWORLD);
    }

    /**
     * A new provider over a repo at dir/name, so tests that pass different names get separate
     * databases.
     */
    static FullDataSourceProviderV2 open(String name) {
        return new FullDataSourceProviderV2(new FullDataSourceV2Repo(dir.resolve(name).toString()));
    }

    /** A neighbour read is served from the cache, even with its row gone behind DH's back, until DH writes or deletes. */
    @Test
    void neighbourReadsComeFromTheCacheUntilAWrite() throws Exception {
        // A second connection to the same SQLite file, which changes rows without the provider or
        // its caches being told; try-with-resources closes all three in reverse order.
        try (FullDataSourceProviderV2 provider = open("cache.sqlite");
             Connection behind = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cache.sqlite"));
             Statement sql = behind.createStatement()) {
            // Stores every section through the provider so the repo holds a row for each before
            // any reads.
            sections.forEach(section -> provider.update(section.data()));
            Host.Section west = null, eastSection = null;
            // Checks every ordered pair and keeps the last one where b sits east of a; if the host
            // made no such pair, west stays null and the next line throws.
            for (Host.Section a : sections)
                for (Host.Section b : sections)
                    if (b.pos() == DhSectionPos.getAdjacentPos(a.pos(), EDhDirection.EAST)) {
                        west = a;
                        eastSection = b;
                    }
            long pos = west.pos(), east = eastSection.pos();
            FullDataSourceV2 eastData = eastSection.data();
            // The first read loads the east neighbour, and later reads can then be served from
            // memory; only data point 7 is compared.
            assertEquals(eastData.dataPoints[7], provider.getAdjForDirection(pos, EDhDirection.EAST).dataPoints[7]);
            // The counter is global, so the test counts hits after this point.
            long hits = AdjacencyCache.hits();
            // Removes the row behind the provider's back, so the next read can only succeed from
            // memory.
            sql.executeUpdate("DELETE FROM FullData WHERE DhSectionPos = " + east);
            assertEquals(eastData.dataPoints[7], provider.getAdjForDirection(pos, EDhDirection.EAST).dataPoints[7]);
            assertEquals(hits + 1, AdjacencyCache.hits());
            // A write through DH replaces the row with an empty source and must evict the
            // remembered neighbour.
            provider.update(FullDataSourceV2.createEmpty(east));
            assertTrue(provider.getAdjForDirection(pos, EDhDirection.EAST).dataPoints[7].isEmpty(), "a save drops the cached side");
            provider.repo.deleteWithKey(east);
            assertNull(provider.getAdjForDirection(pos, EDhDirection.EAST), "a delete drops it too");

            // Nothing there is remembered as well: a row put in behind DH's back stays unseen until DH's own write.
            sql.executeUpdate("INSERT INTO FullData SELECT " + east + ", Data, ColumnGenStep, WorldCompressionMode, Mapping, DataChecksum,"
                    + " DataFormatVersion, CompressionMode, ApplyToParent, ApplyToChildren, LastModifiedTime, CreatedTime FROM FullData WHERE DhSectionPos = " + pos);
            // The row now exists on disk, but the earlier miss is still remembered, so the read
            // stays null.
            assertNull(provider.getAdjForDirection(pos, EDhDirection.EAST));
            // Saving the row through the repo is DH's own write, which clears the remembered miss.
            provider.repo.save(provider.repo.get(east));
            assertNotNull(provider.getAdjForDirection(pos, EDhDirection.EAST));

            // A section whose every column is lit gives its steps from memory; a partly generated one is read each time.
            ByteArrayList steps = new ByteArrayList();
            // Fills steps from the west row; steps is reused by the later reads.
            provider.repo.getColumnGenerationStepsForPos(pos, steps);
            assertEquals(west.data().columnGenerationSteps, steps);
            // Deletes the west row, so a matching result on the next read must come from
            // CompleteSectionCache, which adds one hit.
            sql.executeUpdate("DELETE FROM FullData WHERE DhSectionPos = " + pos);
            long complete = CompleteSectionCache.hits();
            provider.repo.getColumnGenerationStepsForPos(pos, steps);
            assertEquals(west.data().columnGenerationSteps, steps);
            assertEquals(complete + 1, CompleteSectionCache.hits());
            // An empty source is not fully generated, so its steps are not kept in memory.
            FullDataSourceV2 partial = FullDataSourceV2.createEmpty(east);
            provider.update(partial);
            provider.repo.getColumnGenerationStepsForPos(east, steps);
            // After this delete the read has nothing on disk or in memory, and the assertion also
            // needs the reused list to come back empty.
            sql.executeUpdate("DELETE FROM FullData WHERE DhSectionPos = " + east);
            provider.repo.getColumnGenerationStepsForPos(east, steps);
            assertTrue(steps.isEmpty());
        }
    }

    /**
     * As the player plays, the start's path: DH's write-ahead log goes into the database file after real chunk data
     * arrives, not before, and once, and is cut back; reloads asked of the player's section and its neighbours are
     * coalesced and released on DH's tick, which the status command saw walk.
     */
    @Test
    void playingCheckpointsAndCoalescesReloads() throws Exception {
        // Before playing, the host's startup has made no checkpoint.
        assertTrue(DurableSaveGuard.summary().startsWith("durable: 0 checkpoints"), "the start's saves: " + DurableSaveGuard.summary());
        String line = Playing.storage(host);
        assertTrue(line.contains("durable: 1 checkpoints"), line);
        // Each array is {before, after} in bytes, taken from the status line.
        long[] file = sizes(line, "minecraft_overworld.sqlite"), wal = sizes(line, "minecraft_overworld.sqlite-wal");
        // The database file grows and the write-ahead log shrinks, which shows the log was folded
        // into the file.
        assertTrue(file[1] > file[0] && wal[1] < wal[0], line);
        Matcher reloads = Pattern.compile("reloads: (\\d+) requested -> (\\d+) issued").matcher(line);
        // Group 1 is requested and group 2 is issued; for example, 15 requested -> 5 issued passes
        // because 0 < 5 < 15.
        assertTrue(reloads.find() && 0 < Integer.parseInt(reloads.group(2)) && Integer.parseInt(reloads.group(2)) < Integer.parseInt(reloads.group(1)), line);
        // Writes data the provider already has, which must not add a second checkpoint.
        host.clientLevels.get(Level.OVERWORLD).dataProvider.update(sections.get(0).data());
        assertTrue(DurableSaveGuard.summary().startsWith("durable: 1 checkpoints"), "nothing new to make durable");
        // The command runs twice; the second call only builds the failure message.
        assertFalse(host.command("seedrenderer status").toString().contains("walks=0"), host.command("seedrenderer status").toString());
    }

    /**
     * Gives {before, after} for one file. The leading space and the space after the quoted name
     * keep "minecraft_overworld.sqlite" from matching inside " minecraft_overworld.sqlite-wal 120
     * -> 40". Pattern.quote escapes the dot.
     */
    static long[] sizes(String line, String file) {
        Matcher sizes = Pattern.compile(" " + Pattern.quote(file) + " (\\d+) -> (\\d+)").matcher(line);
        assertTrue(sizes.find(), file + " in " + line);
        return new long[] {Long.parseLong(sizes.group(1)), Long.parseLong(sizes.group(2))};
    }

    /** Repeated reloads of a section collapse into one, released after a quiet spell, or by the deadline while edits keep coming. */
    @Test
    void reloadsAreHeldThenReleased() throws Exception {
        // Clears the global coalescer so the exact summary below counts only this test.
        ReloadCoalescer.clear();
        LodQuadTree tree = new LodQuadTree(1 << 12, 256, 2);
        long pos = DhSectionPos.encode((byte) 6, 0, 0);
        LodRenderSection section = new LodRenderSection(pos, tree, null, null);
        tree.setValue(pos, section);
        // Reset so that a later true can come only from a reload this test released.
        section.needsReload = false;
        for (int i = 0; i < 3; i++) tree.queuePosToReload(pos);
        // Called within the 300 ms quiet spell, so the queued reloads are still held.
        tree.reloadQueuedSections();
        assertFalse(section.needsReload, "held");
        // 400 ms passes the 300 ms quiet spell, so the next call releases the reload.
        Thread.sleep(400);
        tree.reloadQueuedSections();
        assertTrue(section.needsReload);
        // Three queue calls show as 15 requested, five per call; 15 / 5 issued gives the 3.0x.
        assertEquals("reloads: 15 requested -> 5 issued (3.0x collapsed)", ReloadCoalescer.summary());

        section.needsReload = false;
        long started = System.currentTimeMillis();
        // A request every 20 ms keeps the quiet spell from ever elapsing, so only the 600 ms hold
        // cap can release it; the 2000 ms upper bound allows for scheduling slack.
        while (!section.needsReload) {
            tree.queuePosToReload(pos);
            Thread.sleep(20);
            tree.reloadQueuedSections();
        }
        long held = System.currentTimeMillis() - started;
        assertTrue(held >= 600 && held < 2000, held + " ms");
    }
}
