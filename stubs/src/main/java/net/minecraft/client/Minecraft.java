// Stand-in for Minecraft's net.minecraft.client.Minecraft: only what Seed Renderer calls.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** The client: the open level, the player, the shown screen. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    public Screen screen;
    public final Font font = new Font();
    /** The GUI-scaled window size screens are laid out in. */
    public int guiWidth = 427;
    /**
     * Fixed, like guiWidth; the game takes both from the window.
     */
    public int guiHeight = 240;

    protected Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Shows {@code screen}, laid out for the window; null closes the shown one. */
    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, this.guiWidth, this.guiHeight);
        }
    }
}
