/*
 * Starts the mod through Fabric's main and client entrypoints in a temporary game folder, with a
 * client level and a fake Distant Horizons config, then drives the SeedGen screen through its
 * widgets. Each test reaches the screen through open(), which presses the SeedGen button added to
 * DH's options screen, and finds rows with widget() by type and label. All tests share the one
 * SeedGenConfig from SeedGenConfig.get() and the static override and quality fields. A test that
 * depends on them therefore sets what it needs first, and the footer test puts them back.
 */
package mobius.seedrenderer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiHorizontalQuality;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.both.IDhApiMultiThreadingConfig;
import com.seibel.distanthorizons.api.interfaces.config.both.IDhApiWorldGenerationConfig;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;
import com.seibel.distanthorizons.common.wrappers.gui.DhConfigScreen;

import mobius.seedrenderer.dh.ExtendedRenderDistance;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: the SeedGen button on DH's options screen, and SeedGenConfigScreen's rows, with the mod started as Fabric starts it. */
class SeedGenConfigScreenTest {

    /**
     * Set as fabric.gameDir before the entrypoints run, so the seedgen.json that the mod saves
     * lands in this folder, where rowChangesSavedOnDone reads it back.
     */
    @TempDir
    static Path gameDir;

    static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * The border's reach in chunks. The distance box shows World border and stores this value for
     * any entry at or past it.
     */
    static final int BORDER_CHUNKS = 100_000;
    /** DH's render distance: its API override, null when cleared. */
    static Integer override;
    /** DH's horizontal quality. */
    static EDhApiHorizontalQuality quality = EDhApiHorizontalQuality.MEDIUM;

    @BeforeAll
    static void start() {
        // Set before the entrypoints run, so the config the mod loads and saves belongs to this
        // temporary folder and not to a real game folder.
        System.setProperty("fabric.gameDir", gameDir.toString());
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        CLIENT.level = new ClientLevel(Level.OVERWORLD, RegistryAccess.of());
        // setSize takes a diameter in blocks, so 100,000 chunks × 16 blocks × 2 sides gives
        // 3,200,000, which puts the border 100,000 chunks from the centre.
        CLIENT.level.getWorldBorder().setSize(BORDER_CHUNKS * 32.0);
        // DH's render distance as the mod sees it: 256 until an override is set through setValue.
        // The tests then read that override directly from the static field.
        IDhApiConfigValue<Integer> distance = new IDhApiConfigValue<>() {
            public Integer getValue() { return override == null ? 256 : override; }
            public Integer getTrueValue() { return 256; }
            public Integer getApiValue() { return override; }
            public boolean setValue(Integer value) { override = value; return true; }
            public void clearValue() { override = null; }
        };
        IDhApiGraphicsConfig graphics = new IDhApiGraphicsConfig() {
            public IDhApiConfigValue<Integer> chunkRenderDistance() { return distance; }
            public IDhApiConfigValue<EDhApiHorizontalQuality> horizontalQuality() {
                // Quality ignores setValue, so only the test's static quality field moves it, as
                // footerWarnsOfSteepQualityFarOut does.
                return new IDhApiConfigValue<>() {
                    public EDhApiHorizontalQuality getValue() { return quality; }
                    public EDhApiHorizontalQuality getTrueValue() { return quality; }
                    public EDhApiHorizontalQuality getApiValue() { return null; }
                    public boolean setValue(EDhApiHorizontalQuality value) { return false; }
                    public void clearValue() { }
                };
            }
        };
        DhApi.Delayed.configs = new IDhApiConfig() {
            public IDhApiGraphicsConfig graphics() { return graphics; }
            public IDhApiMultiThreadingConfig multiThreading() { return null; }
            public IDhApiWorldGenerationConfig worldGenerator() { return null; }
        };
        // Called only once the fake DH config is in place, as a hosted level's load would call it.
        ExtendedRenderDistance.onHostedLevelLoad(true);
    }

    /**
     * Opens DH's options screen and presses its SeedGen button. The test fails unless that lands
     * on a SeedGenConfigScreen, which is returned.
     */
    static SeedGenConfigScreen open() {
        CLIENT.setScreenAndShow(new DhConfigScreen());
        widget(Button.class, "SeedGen").onPress();
        return assertInstanceOf(SeedGenConfigScreen.class, CLIENT.screen);
    }

    /**
     * Returns the first widget of the given type whose label matches exactly, and orElseThrow
     * fails the test when there is none. The type matters because the Extended distance toggle and
     * its distance box share one label.
     */
    static <T extends AbstractWidget> T widget(Class<T> kind, String label) {
        return Screens.getWidgets(CLIENT.screen).stream().filter(w -> kind.isInstance(w) && w.getMessage().getString().equals(label))
                .map(kind::cast).findFirst().orElseThrow();
    }

    @Test
    void dhScreenGetsTheButtonAndOnlyIt() {
        // A screen of another kind must gain no widgets from the mod.
        CLIENT.setScreenAndShow(new Screen(Component.literal("Other")) {});
        assertTrue(Screens.getWidgets(CLIENT.screen).isEmpty());
        Screen ours = open();
        // Counting only widgets that are not Button keeps the Done button out of the row count.
        assertEquals(11, Screens.getWidgets(ours).stream().filter(w -> !(w instanceof Button)).count());
        // Done must return to DH's screen, and the last lookup throws unless the SeedGen button is
        // there again.
        widget(Button.class, "Done").onPress();
        assertInstanceOf(DhConfigScreen.class, CLIENT.screen);
        widget(Button.class, "SeedGen");
    }

    @Test
    void rowChangesSavedOnDone() throws Exception {
        SeedGenConfig config = SeedGenConfig.get();
        open();
        CycleButton<?> throughput = widget(CycleButton.class, "Throughput");
        // One press steps Throughput from its default to CONSERVATIVE.
        throughput.onPress();
        assertEquals(SeedGenConfig.Throughput.CONSERVATIVE, throughput.getValue());
        // A press flips the toggle, so it is pressed only when off. That leaves the switch on
        // whatever earlier tests did to the shared config.
        if (!config.extendedDistance) widget(CycleButton.class, "Extended distance").onPress();
        widget(EditBox.class, "Extended distance").setValue("5000");
        widget(Button.class, "Done").onPress();
        // Done is what writes the file, and all three changes must appear in the saved JSON.
        JsonObject saved = JsonParser.parseString(Files.readString(gameDir.resolve("config/seedgen.json"))).getAsJsonObject();
        assertEquals("CONSERVATIVE", saved.get("throughput").getAsString());
        assertEquals(5000, saved.get("extendedDistanceChunks").getAsInt());
        assertTrue(saved.get("extendedDistance").getAsBoolean());
        // ExtendedRenderDistance.onSettingChanged gave DH the distance.
        assertEquals(5000, override);
    }

    @Test
    void distanceFieldsKeepToTheirRules() {
        SeedGenConfig config = SeedGenConfig.get();
        open();
        EditBox distance = widget(EditBox.class, "Extended distance");
        // Each case gives the typed text, the text the box then shows, and the chunks stored.
        // 200000 and a 20-digit number both lie past the border, so they show World border and
        // store 100000. Typed world border keeps its text but stores the border. Empty stores 0,
        // and 12a is cleared to empty and stores 0.
        String[][] cases = {{"5000", "5000", "5000"}, {"200000", "World border", "" + BORDER_CHUNKS},
                {"99999999999999999999", "World border", "" + BORDER_CHUNKS}, {"world border", "world border", "" + BORDER_CHUNKS},
                {"", "", "0"}, {"12a", "", "0"}};
        for (String[] c : cases) {
            distance.setValue(c[0]);
            assertEquals(c[1], distance.getValue(), c[0]);
            assertEquals(Integer.parseInt(c[2]), config.extendedDistanceChunks, c[0]);
        }
        // A value equal to the border reads back as World border once the screen is built again.
        distance.setValue("" + BORDER_CHUNKS);
        open();
        assertEquals("World border", widget(EditBox.class, "Extended distance").getValue());

        EditBox radius = widget(EditBox.class, "Real terrain radius");
        // The radius is clamped at 512: 900 and 99999999 both show and store 512. The entry x is
        // cleared, and x or empty input stores 0.
        String[][] radii = {{"100", "100", "100"}, {"900", "512", "512"}, {"99999999", "512", "512"}, {"x", "", "0"}, {"", "", "0"}};
        for (String[] c : radii) {
            radius.setValue(c[0]);
            assertEquals(c[1], radius.getValue(), c[0]);
            assertEquals(Integer.parseInt(c[2]), config.realTerrainRadius(), c[0]);
        }
    }

    @Test
    void masterOffTurnsExtendedDistanceOffAndRebuilds() {
        SeedGenConfig config = SeedGenConfig.get();
        // Both are set first, so the result does not depend on what other tests left in the shared
        // config.
        config.enabled = true;
        config.extendedDistance = true;
        open();
        CycleButton<?> extended = widget(CycleButton.class, "Extended distance");
        assertEquals(true, extended.getValue());
        // Turning SeedGen off also turns Extended distance off and rebuilds the rows. The old
        // toggle is then stale and must be looked up again.
        widget(CycleButton.class, "SeedGen").onPress();
        assertFalse(config.enabled);
        assertFalse(config.extendedDistance);
        CycleButton<?> rebuilt = widget(CycleButton.class, "Extended distance");
        assertNotSame(extended, rebuilt);
        assertEquals(false, rebuilt.getValue());
        // Turning SeedGen back on does not restore Extended distance.
        widget(CycleButton.class, "SeedGen").onPress();
        assertTrue(config.enabled);
        assertFalse(config.extendedDistance);
    }

    @Test
    void windowGrowingAfterAScrollShowsEveryRow() {
        SeedGenConfigScreen screen = open();
        // Scrolling down by 100 moves the top row out of view.
        screen.mouseScrolled(0, 0, 0, -100);
        assertFalse(widget(CycleButton.class, "SeedGen").visible);
        // A 427×600 window leaves room for every row, so every widget must show again, even though
        // the scroll was not reset.
        screen.init(CLIENT, 427, 600);
        assertTrue(Screens.getWidgets(screen).stream().allMatch(w -> w.visible));
    }

    @Test
    void footerWarnsOfSteepQualityFarOut() {
        SeedGenConfig config = SeedGenConfig.get();
        // 70,000 chunks at High quality is the case whose footer warning is checked.
        config.enabled = config.extendedDistance = true;
        config.extendedDistanceChunks = 70_000;
        quality = EDhApiHorizontalQuality.HIGH;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        open().extractRenderState(graphics, 0, 0, 0);
        // Quality and the switch are put back before the assertion, so a failure does not leave
        // them set for other tests.
        quality = EDhApiHorizontalQuality.MEDIUM;
        config.extendedDistance = false;
        assertTrue(graphics.texts.stream().anyMatch(t -> t.getString().startsWith("Horizontal quality is above Medium")),
                graphics.texts.toString());
    }
}
