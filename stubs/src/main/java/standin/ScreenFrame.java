// The host's part of job 8 (the settings screen): a screen listed as text, and a walk through SeedGen's screen.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.common.wrappers.gui.DhConfigScreen;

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

public final class ScreenFrame {
    private ScreenFrame() {
    }

    /** The screen as text: title, each widget (kind, x,y, label and value, state, tooltip's first line), then the texts one frame draws. */
    public static String of(Screen screen) {
        StringBuilder out = new StringBuilder("+-- " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString()
                + "\" " + screen.width + "x" + screen.height + "\n");
        for (AbstractWidget w : Screens.getWidgets(screen)) {
            String kind = w instanceof CycleButton ? "cycle" : w instanceof EditBox ? "field" : w instanceof Button ? "button" : w.getClass().getSimpleName();
            String text = w.getMessage().getString() + (w instanceof CycleButton<?> c ? ": " + c.getValueText().getString()
                    : w instanceof EditBox e ? ": [" + (e.getValue().isEmpty() && e.getHint() != null ? "(" + e.getHint().getString() + ")" : e.getValue()) + "]" : "");
            String tip = w.getTooltip() == null ? "" : w.getTooltip().message().getString().lines().findFirst().orElse("");
            out.append(String.format("| %-6s %4d,%-4d %-36s %-8s %s%n", kind, w.getX(), w.getY(), text,
                    !w.visible ? "hidden" : w.active ? "" : "inactive", tip.length() > 60 ? tip.substring(0, 57) + "..." : tip));
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0f);
        for (Component text : graphics.texts) out.append("| text \"").append(text.getString()).append("\"\n");
        return out.append("+--").toString();
    }

    /**
     * Job 8 as the player meets it: DH's options screen, its SeedGen button, SeedGen's screen before and after a few
     * changes, Done, and the seedgen.json it saved. Starts the client side first unless it already runs.
     */
    public static void show(PrintStream out) {
        try {
            walk(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void walk(PrintStream out) throws IOException {
        if (System.getProperty("fabric.gameDir") == null) {
            System.setProperty("fabric.gameDir", Files.createTempDirectory("seedgen-game").toString());
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            client.level = new ClientLevel(Level.OVERWORLD, RegistryAccess.of());
            client.level.getWorldBorder().setSize(200_000); // 100000 blocks out: 6250 chunks
        }
        DhConfigScreen options = new DhConfigScreen();
        client.setScreenAndShow(options);
        if (find(options, Button.class, "SeedGen") == null) {
            // Not started yet: Fabric's order, every "main" entrypoint, then every "client" one.
            FabricLoader loader = FabricLoader.getInstance();
            loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
            loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
            client.setScreenAndShow(options);
        }
        out.println("World border " + client.level.getWorldBorder().getSize() + " blocks across. DH's options screen:");
        out.println(of(client.screen));
        out.println("> press SeedGen");
        find(options, Button.class, "SeedGen").onPress();
        Screen ours = client.screen;
        out.println(of(ours));
        out.println("> cycle Throughput, Extended distance on, type 99999 as the distance, 900 as the real-terrain radius");
        find(ours, CycleButton.class, "Throughput").onPress();
        find(ours, CycleButton.class, "Extended distance").onPress();
        type(find(ours, EditBox.class, "Extended distance"), "99999");
        type(find(ours, EditBox.class, "Real terrain radius"), "900");
        out.println(of(ours));
        out.println("> scroll down");
        ours.mouseScrolled(0, 0, 0, -5);
        out.println(of(ours));
        out.println("> press Done");
        find(ours, Button.class, "Done").onPress();
        out.println("Now showing " + (client.screen == null ? "nothing" : client.screen.getClass().getSimpleName()) + "; saved "
                + FabricLoader.getInstance().getConfigDir().resolve("seedgen.json") + ":");
        out.println(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("seedgen.json")));
        if (DhApi.Delayed.configs != null) {
            out.println("DH render distance: " + DhApi.Delayed.configs.graphics().chunkRenderDistance().getValue() + " chunks");
        }
    }

    /** Typing into a field: cleared, then a key at a time. */
    private static void type(EditBox field, String keys) {
        field.setValue("");
        for (char key : keys.toCharArray()) field.insertText(String.valueOf(key));
    }

    private static <T extends AbstractWidget> T find(Screen screen, Class<T> kind, String label) {
        for (AbstractWidget w : Screens.getWidgets(screen)) {
            if (kind.isInstance(w) && w.getMessage().getString().equals(label)) return kind.cast(w);
        }
        return null;
    }
}
