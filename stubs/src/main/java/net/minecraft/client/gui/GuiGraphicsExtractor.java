// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: only what Seed Renderer calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Collects what a screen draws this frame: here, the texts in order. Like the game, a colour with no alpha draws nothing. */
public class GuiGraphicsExtractor {
    public final List<Component> texts = new ArrayList<>();

    public void text(Font font, Component text, int x, int y, int colour) {
        if (colour >>> 24 != 0) this.texts.add(text);
    }

    public void centeredText(Font font, Component text, int centreX, int y, int colour) {
        if (colour >>> 24 != 0) this.texts.add(text);
    }
}
