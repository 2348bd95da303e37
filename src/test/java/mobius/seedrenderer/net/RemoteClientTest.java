package mobius.seedrenderer.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import mobius.seedrenderer.config.SeedGenConfig;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.RemoteClient;

/**
 * Jobs 6 and 7: clients with their own copy of the mod (own class loader and game dir) join the start's server as a
 * remote server's clients; the seed is shared or refused, and a client draws the server's terrain from it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteClientTest {
    /**
     * Each wire line begins with its direction and channel, followed by a comma.
     */
    static final String MODS = "client -> server seedrenderer:client_mods", WORLD = "server -> client seedrenderer:shared_world";
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        Path terralith = Files.createDirectories(dir.resolve("server/mods/terralith"));
        // The mod's id and version here are what the refusal later names: "Install: terralith
        // 2.5.0".
        Files.writeString(terralith.resolve("fabric.mod.json"), "{\"id\": \"terralith\", \"version\": \"2.5.0\"}");
        host = Host.start(Host.Options.of(7, 100, -40).details(1, 0, 4).gameDir(dir.resolve("server")));
    }

    static List<String> wire(RemoteClient client) {
        // Every wire line must hold a comma, or substring throws.
        return client.wire.stream().map(line -> line.substring(0, line.indexOf(','))).toList();
    }

    @Test
    @Order(1)
    void sharedSeedDrawsTheServersTerrainThenLeavingForgets() throws Exception {
        RemoteClient client = RemoteClient.join(host, "alex", dir.resolve("alex"), Map.of());
        // One mods message from the client, then one shared world per dimension: three.
        assertEquals(List.of(MODS, WORLD, WORLD, WORLD), wire(client));
        assertEquals(Map.of("minecraft:overworld", "seed 7, minecraft:overworld", "minecraft:the_nether", "seed 7, minecraft:nether",
                "minecraft:the_end", "seed 7, minecraft:end"), client.shared());
        assertEquals(List.of(), client.chat());

        // The remote queue's requests are answered on the client, column for column what the server's generator makes.
        List<RemoteClient.Made> made = client.ask(1, 0, 4);
        assertEquals(18, made.size());
        for (RemoteClient.Made section : made) {
            Host.Section server = host.sections.get(Level.OVERWORLD).stream()
                    .filter(s -> s.pos() == section.pos() && s.dataDetail() == section.dataDetail()).findFirst().orElseThrow();
            assertNotNull(section.top(0, 0));
            assertArrayEquals(RemoteClient.columns(server), section.columns(), "section " + section.pos());
        }

        // Leaving forgets on both sides: the client keeps nothing, and the server answers the same player again.
        client.disconnect();
        assertEquals(Map.of(), client.shared());
        // After leaving, asking yields nothing.
        assertEquals(List.of(), client.ask(0, 4));
        client.join();
        // Rejoining repeats the same four messages.
        assertEquals(List.of(MODS, WORLD, WORLD, WORLD, MODS, WORLD, WORLD, WORLD), wire(client));
        assertNotNull(client.ask(0, 4).get(0).columns());
        client.disconnect();
    }

    @Test
    @Order(2)
    void goingToTheNetherBindsItsGeneratorToTheNethersLevel() throws Exception {
        RemoteClient client = RemoteClient.join(host, "fay", dir.resolve("fay"), Map.of());
        // DH still lists the Overworld's level, first, while it unloads; the Nether's generator goes with the Nether's level.
        client.call("changeDimension", "minecraft:the_nether");
        client.call("tick", 1);
        assertEquals(Map.of("minecraft:overworld", "SeedWorldGenerator", "minecraft:the_nether", "SeedWorldGenerator"),
                client.call("generators"));
        client.disconnect();
    }

    @Test
    @Order(3)
    void eachSettingOffSharesNothing() throws Exception {
        // Sharing is off only while bo joins, since the setting is read at joining.
        SeedGenConfig.get().shareSeedWithClients = false;
        RemoteClient client = RemoteClient.join(host, "bo", dir.resolve("bo"), Map.of());
        SeedGenConfig.get().shareSeedWithClients = true;
        // Only the client's mods message; no world is shared.
        assertEquals(List.of(MODS), wire(client));
        assertEquals(Map.of(), client.shared());
        assertEquals(List.of(), client.ask(0, 0));
        client.disconnect();

        // With serverGeneration off the client sends nothing, not even its mods.
        RemoteClient notAsking = RemoteClient.join(host, "cy", dir.resolve("cy"), Map.of("serverGeneration", false));
        assertEquals(List.of(), wire(notAsking));
        assertEquals(Map.of(), notAsking.shared());
        notAsking.disconnect();
    }

    @Test
    @Order(4)
    void otherWorldgenIsRefusedNamingTheModAndPacks() throws Exception {
        // A server data pack that only overrides vanilla's entries keeps the fingerprint; the client lacks the pack all the same.
        RemoteClient.serverAddsWorldgen(host, "islands", null);
        RemoteClient ed = RemoteClient.join(host, "ed", dir.resolve("ed"), Map.of());
        assertEquals(List.of(MODS, "server -> client seedrenderer:refused"), wire(ed));
        assertEquals(Map.of(), ed.shared());
        // The refusal's reason is the last chat line.
        assertEquals("Data packs that differ: islands", ed.chat().get(ed.chat().size() - 1), ed.chat().toString());
        ed.disconnect();

        // The server's worldgen has a mod's biome; the client has that mod's data nowhere, and a data pack more than the server.
        RemoteClient.serverAddsWorldgen(host, null, Identifier.fromNamespaceAndPath("terralith", "moonlight_grove"));
        // dee has islands, which the server now has, plus extra, which it lacks, so only extra is
        // named.
        Files.createDirectories(dir.resolve("dee/datapacks/islands"));
        Files.createDirectories(dir.resolve("dee/datapacks/extra"));
        RemoteClient client = RemoteClient.join(host, "dee", dir.resolve("dee"), Map.of());
        assertEquals(List.of(MODS, "server -> client seedrenderer:refused"), wire(client));
        assertEquals(Map.of(), client.shared());
        // The chat lines come in this order: the refusal, the missing mod, then the differing
        // packs.
        assertEquals(List.of("Seed Renderer: the server did not share its seed. Your worldgen differs from the server's: match its worldgen"
                + " mods and data packs. Distant Horizons will download the terrain instead.", "Install: terralith 2.5.0",
                "Data packs that differ: extra"), client.chat());
        assertEquals(List.of(), client.ask(0, 0));
    }
}
