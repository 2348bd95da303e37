/*
 * A single host, started once before all tests in a temporary game dir with trees, structures and
 * water features off, serves the first three tests. The first test checks that the mod comes up
 * through the Fabric platform with its config file and binds SeedWorldGenerator in the three
 * dimensions. It also checks that a seedrenderer command succeeds. Sampled overworld columns are
 * compared with the generator's base height and sea level 63, and later tests flip flags on the
 * shared SeedGenConfig and restore them. Two more tests start their own hosts, for a frozen ocean
 * and for an amplified world.
 */
package mobius.seedrenderer.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.dh.SeedWorldGenerator;
import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.platform.Services;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Jobs 1 and 2: the mod starts as Fabric starts it, and DH gets Overworld sections from the seed. */
class OverworldLodTest {
    /**
     * Static so the static start method can pass it to Host.Options before any test runs.
     */
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // A coast: land and sea within the sections around the player. Features off, to compare the bare ground.
        host = Host.start(Host.Options.of(12345, -1024, 256).gameDir(gameDir).details(1, 0)
                .config("trees", false).config("structures", false).config("waterFeatures", false));
    }

    @Test
    void modStartsFromFabricModJson() throws Exception {
        assertInstanceOf(FabricPlatform.class, Services.platform());
        // The host writes the config file into the game dir; both the file and the loaded config
        // must show trees off.
        assertTrue(Files.readString(gameDir.resolve("config/seedgen.json")).contains("\"trees\": false"));
        assertFalse(SeedGenConfig.get().trees);
        for (var dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            assertInstanceOf(SeedWorldGenerator.class, host.generator(dimension), dimension.toString());
        }
        // A command source at the overworld origin with permission level 4; successes being
        // non-empty means the command reported success.
        CommandSourceStack source = new CommandSourceStack(host.server.overworld(), new Vec3(0, 64, 0), 4);
        host.commands.execute("seedrenderer structurevalidation 0", source);
        assertFalse(source.successes().isEmpty());
    }

    @Test
    void stoneSurfaceAndWaterWhereTheTerrainIs() {
        int land = 0, sea = 0;
        for (Host.Section section : host.sections.get(Level.OVERWORLD)) {
            // Every third column in each direction is sampled, so 22 by 22 = 484 columns per
            // section (0, 3, ..., 63).
            for (int x = 0; x < 64; x += 3) {
                for (int z = 0; z < 64; z += 3) {
                    List<Host.Span> spans = section.spans(x, z);
                    // Spans run from the top down, so the last one is the stone bottom at -64, and
                    // the first span that is neither air nor water is the ground.
                    Host.Span bottom = spans.get(spans.size() - 1);
                    assertEquals("minecraft:stone", bottom.block());
                    assertEquals(-64, bottom.bottom());
                    Host.Span ground = spans.stream().filter(s -> !s.air() && !s.block().endsWith(":water")).findFirst().orElseThrow();
                    // The ground's top must equal the generator's OCEAN_FLOOR_WG base height for
                    // that block column.
                    assertEquals(Lods.baseHeight(host, Level.OVERWORLD, section.blockX(x), section.blockZ(z)), ground.top());
                    assertNotEquals("minecraft:stone", ground.block());
                    // Since spans run from the top down, the entry just before the ground is the
                    // span directly above it.
                    Host.Span above = spans.get(spans.indexOf(ground) - 1);
                    // Ground below 63 counts as sea. For example, ground topping out at 50 needs
                    // the second span to be water up to 63 with sky light 15, and water directly
                    // above the ground.
                    if (ground.top() < 63) {
                        sea++;
                        assertEquals("minecraft:water", spans.get(1).block());
                        assertEquals(63, spans.get(1).top());
                        assertEquals(15, spans.get(1).skyLight());
                        assertTrue(above.block().endsWith(":water"));
                    } else {
                        land++;
                        assertTrue(above.air());
                    }
                }
            }
        }
        // Both counts must pass 100 so that the chosen area really is a coast with land and sea.
        assertTrue(land > 100 && sea > 100, land + " land, " + sea + " sea");
    }

    @Test
    void treesStructuresAndWaterFeaturesChangeTheOutput() {
        SeedGenConfig config = SeedGenConfig.get();
        // Each generate call builds fresh detail 2 sections under the current flags, and kinds
        // sums each block kind's span heights.
        Map<String, Integer> bare = Lods.kinds(host.generate(Level.OVERWORLD, 2));
        assertFalse(bare.keySet().stream().anyMatch(k -> k.endsWith("_log") || k.endsWith("_leaves") || k.equals("kelp_plant")), bare.toString());
        // The flags are turned on one after another and never reset between steps. Each map
        // therefore adds one more feature kind to those before it.
        config.trees = true;
        Map<String, Integer> trees = Lods.kinds(host.generate(Level.OVERWORLD, 2));
        assertTrue(trees.keySet().stream().anyMatch(k -> k.endsWith("_log")) && trees.keySet().stream().anyMatch(k -> k.endsWith("_leaves")), trees.toString());
        config.waterFeatures = true;
        Map<String, Integer> water = Lods.kinds(host.generate(Level.OVERWORLD, 2));
        assertTrue(water.containsKey("kelp_plant"), water.toString());
        config.structures = true;
        Map<String, Integer> structures = Lods.kinds(host.generate(Level.OVERWORLD, 2));
        assertNotEquals(water, structures);
        // Resets the shared config so tests that run after this one see features off again.
        config.trees = config.structures = config.waterFeatures = false;
    }

    @Test
    void icebergsStandUnbrokenThroughTheWaterline(@TempDir Path otherGame) throws Exception {
        // A frozen ocean at the origin: nearly every berg that rises above the water holds ice at sea level too.
        SeedGenConfig config = SeedGenConfig.get();
        // Turned on before the frozen host starts, and switched off again after its sections are
        // read.
        config.trees = config.waterFeatures = true;
        Host frozen = Host.start(Host.Options.of(4242, 0, 0).gameDir(otherGame).details(0));
        int bergs = 0, whole = 0;
        for (Host.Section section : frozen.generate(Level.OVERWORLD, 0)) {
            for (int x = 0; x < 64; x++) {
                for (int z = 0; z < 64; z++) {
                    List<Host.Span> spans = section.spans(x, z);
                    // A column counts as a berg only when packed ice reaches above y 65.
                    if (spans.stream().noneMatch(s -> s.block().endsWith(":packed_ice") && s.top() > 65)) continue;
                    bergs++;
                    // A berg is whole when any ice span crosses sea level. For example, a span
                    // from 58 to 70 counts, because 58 <= 63 and 70 > 63.
                    if (spans.stream().anyMatch(s -> s.block().endsWith("ice") && s.bottom() <= 63 && s.top() > 63)) whole++;
                }
            }
        }
        // Restored before the assertion, so the flags are off again even when the check fails.
        config.trees = config.waterFeatures = false;
        // The integer arithmetic truncates: 150 bergs give 135, so at least 136 must be whole.
        assertTrue(bergs > 100 && whole > bergs * 9 / 10, whole + " of " + bergs);
    }

    /** Amplified: flat islands float from y 177; where the ground under one lies below y 100, a coarse section shows the air between. */
    @Test
    void amplifiedIslandsKeepTheAirUnderThem() throws Exception {
        Host amplified = Host.start(Host.Options.of(12345, -1024, 256).worldType(NoiseGeneratorSettings.AMPLIFIED).details(0, 7));
        ServerLevel level = amplified.levels.get(Level.OVERWORLD).level();
        var generator = level.getChunkSource().getGenerator();
        int underIslands = 0;
        for (Host.Section section : amplified.sections.get(Level.OVERWORLD)) {
            for (int x = 0; x < 64; x++) {
                for (int z = 0; z < 64; z++) {
                    NoiseColumn column = generator.getBaseColumn(section.blockX(x), section.blockZ(z), level, level.getChunkSource().randomState());
                    // Picks columns where the generator's own column has a solid block at 177, air
                    // at 176 and air at 100. These are island bottoms at 177 with open space as
                    // low as 100.
                    if (column.getBlock(177).isAir() || !column.getBlock(176).isAir() || !column.getBlock(100).isAir()) continue;
                    underIslands++;
                    // The section must show one air span that ends at 177 and reaches down to 100
                    // or lower.
                    assertTrue(section.spans(x, z).stream().anyMatch(s -> s.air() && s.top() == 177 && s.bottom() <= 100),
                            section.blockX(x) + " " + section.blockZ(z) + ": " + section.spans(x, z));
                }
            }
        }
        // More than 100 such columns are needed so the check is not met by a handful of edge
        // cases.
        assertTrue(underIslands > 100, underIslands + " columns");
    }
}
