/*
 * Checks that SeedShare's three message kinds (client mods, world and refusal) come back equal
 * after a write-then-read round trip. The readers must return null for another format byte, for
 * the wrong message kind, and for truncated, empty or null input. Writing oversized contents must
 * still stay within fixed byte caps. SeedSharing.fingerprintOf must give sixteen lowercase hex
 * digits, equal for registries with the same biomes, different once a biome is added, and
 * different for a null registry access.
 */
package mobius.seedrenderer.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;

/** The seed-share wire format and the worldgen fingerprint. */
class SeedShareTest {

    /**
     * One fixed sample message of each kind, shared by the round-trip test and the refusal test.
     */
    private static final SeedShare.ClientMods MODS = new SeedShare.ClientMods(
            List.of(new SeedShare.Mod("terralith", "2.6.1")), "fc63804523e62c91", List.of("file/pack.zip"));
    private static final SeedShare.World NETHER =
            new SeedShare.World(Level.NETHER, -42L, Identifier.parse("minecraft:nether"));
    private static final SeedShare.Refusal REFUSAL = new SeedShare.Refusal(List.of(new SeedShare.Mod("a", "1")),
            List.of("terralith 2.6.1"), List.of("pack.zip"), "install or remove");

    @Test
    void messagesReadBackExactly() {
        assertEquals(MODS, SeedShare.readClientMods(SeedShare.write(MODS)));
        SeedShare.World world = SeedShare.readWorld(SeedShare.write(NETHER));
        assertEquals(NETHER, world);
        // The dimension key is checked again directly, apart from the record equality above.
        assertTrue(world.dimension().equals(Level.NETHER));
        assertEquals(REFUSAL, SeedShare.readRefusal(SeedShare.write(REFUSAL)));
    }

    @Test
    void otherFormatsKindsAndDamageAreRefused() {
        byte[] world = SeedShare.write(NETHER);
        // The first byte carries the format number, which is 8 here; StartupCheckTest expects the
        // same number in its log.
        assertEquals(8, world[0]);
        byte[] older = world.clone();
        // Only the format byte changes, so readWorld must refuse the message on that byte alone.
        older[0] = 7;
        assertNull(SeedShare.readWorld(older));
        // A valid world message read as a refusal gives null, so the readers tell message kinds
        // apart and not only formats.
        assertNull(SeedShare.readRefusal(world));
        // Dropping the last three bytes must give null, not a partial record or an exception.
        assertNull(SeedShare.readWorld(Arrays.copyOf(world, world.length - 3)));
        assertNull(SeedShare.readClientMods(new byte[0]));
        assertNull(SeedShare.readClientMods(null));
    }

    @Test
    void messagesFitTheirPayloadCaps() {
        List<SeedShare.Mod> many = new ArrayList<>();
        // Written in full, 20,000 names such as "mod19999" with versions such as "1.0.19999" would
        // take well over 200,000 bytes. Only the output length is checked against the 65536 cap,
        // not which mods survive.
        for (int i = 0; i < 20_000; i++) {
            many.add(new SeedShare.Mod("mod" + i, "1.0." + i));
        }
        assertTrue(SeedShare.write(new SeedShare.ClientMods(many, "x", List.of())).length <= 65536);
        // A 3000-character path alone is almost three times the world message's 1024-byte cap.
        String longPath = "p".repeat(3000);
        byte[] world = SeedShare.write(new SeedShare.World(Level.END, 1L, Identifier.parse("minecraft:" + longPath)));
        assertTrue(world.length <= 1024);
    }

    @Test
    void fingerprintFollowsTheWorldgenContents() {
        // Even with no registry access the fingerprint keeps the sixteen-hex-digit shape.
        String none = SeedSharing.fingerprintOf(null);
        assertTrue(none.matches("[0-9a-f]{16}"));
        String plain = SeedSharing.fingerprintOf(biomes("minecraft:plains"));
        assertTrue(plain.matches("[0-9a-f]{16}"));
        assertEquals(plain, SeedSharing.fingerprintOf(biomes("minecraft:plains")));
        assertNotEquals(plain, SeedSharing.fingerprintOf(biomes("minecraft:plains", "terralith:moonlight_grove")));
        assertNotEquals(none, plain);
    }

    /**
     * Builds a registry access that holds only a biome registry, with every id mapped to a Biome
     * built from 0.8f. Two results can then differ only in their set of ids.
     */
    private static RegistryAccess biomes(String... ids) {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        for (String id : ids) {
            biomes.register(Identifier.parse(id), new Biome(0.8f));
        }
        return RegistryAccess.of(biomes);
    }
}
