package mobius.seedrenderer.config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Helpers for placing SeedGen's button on Distant Horizons' own settings screen.
 */
public final class SeedGenScreens {

    /** The class name prefix of Distant Horizons' settings screen. */
    private static final String DH_CONFIG_SCREEN = "DhConfigScreen";

    private static final int BUTTON_WIDTH = 100;

    private static final int BUTTON_HEIGHT = 20;

    private SeedGenScreens() {}

    /**
     * Whether the screen is Distant Horizons' settings screen, judged by its class name.
     */
    public static boolean isDistantHorizonsConfig(Screen screen) {
        // Any class whose simple name starts with the prefix matches, including nested or numbered
        // variants; nothing else about the screen is checked.
        return screen.getClass().getSimpleName().startsWith(DH_CONFIG_SCREEN);
    }

    /** A button in the top right corner that opens SeedGen's own screen. */
    public static Button createButton(Minecraft client, Screen parent, int width) {
        return Button.builder(Component.literal("SeedGen"), button -> client.setScreenAndShow(
                        new SeedGenConfigScreen(parent)))
                .bounds(width - BUTTON_WIDTH - 6, 6, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build();
    }
}
