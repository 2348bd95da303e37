// Stand-in for Fabric Loader / Fabric API's net.fabricmc.fabric.api.client.screen.v1.Screens: only what Seed Renderer calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    /** The screen's live widget list: adding to it adds to the screen. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.children();
    }
}
