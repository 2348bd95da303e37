/*
 * Checks how SeedGenConfig reads and writes seedgen.json in a temporary game folder. A first load
 * with no file writes the defaults. Loading an older file rewrites it with the current defaults
 * mark. Methods run in name order, so the first-start test finds no file yet, and
 * olderFileIsMigrated then overwrites it.
 */
package mobius.seedrenderer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.platform.Services;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** seedgen.json: written with its defaults on first start, and older files brought up to date. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SeedGenConfigTest {

    @TempDir
    static Path gameDir;

    static Path file;

    @BeforeAll
    static void install() {
        System.setProperty("fabric.gameDir", gameDir.toString());
        // Installed before the tests first call SeedGenConfig.get() or load().
        Services.install(new FabricPlatform());
        file = gameDir.resolve("config").resolve("seedgen.json");
    }

    @Test
    void firstStartWritesTheDefaults() throws Exception {
        SeedGenConfig config = SeedGenConfig.get();
        assertTrue(Files.exists(file));
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(8, written.get("defaultsFrom").getAsInt());
        assertEquals("AGGRESSIVE", written.get("throughput").getAsString());
        assertTrue(written.get("enabled").getAsBoolean());
        // A loaded default config must summarise the same as a freshly built one.
        assertEquals(config.summary(), new SeedGenConfig().summary());
    }

    @Test
    void olderFileIsMigrated() throws Exception {
        Files.createDirectories(file.getParent());
        // Before the extendedDistance switch and the defaults mark: a typed distance turns the switch on.
        Files.writeString(file, "{\"extendedDistanceChunks\": 6000, \"structures\": false}");
        SeedGenConfig migrated = SeedGenConfig.load();
        assertTrue(migrated.extendedDistance);
        assertTrue(migrated.structures);
        assertEquals(8, migrated.defaultsFrom);
        assertTrue(Files.readString(file).contains("\"defaultsFrom\": 8"));

        // A file that had the switch keeps it, and one marked as current keeps its own choices.
        Files.writeString(file, "{\"extendedDistanceChunks\": 6000, \"extendedDistance\": false,"
                + " \"structures\": false, \"defaultsFrom\": 8, \"throughput\": \"NOPE\"}");
        SeedGenConfig current = SeedGenConfig.load();
        assertFalse(current.extendedDistance);
        assertFalse(current.structures);
        assertEquals(SeedGenConfig.Throughput.AGGRESSIVE, current.throughput);
    }
}
