// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only what Seed Renderer calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    /** Lays the screen out for a window, then Fabric's AFTER_INIT. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    /** Clears and re-inits; Fabric's AFTER_INIT follows every init. */
    protected void rebuildWidgets() {
        this.widgets.clear();
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(this.minecraft, this, this.width, this.height);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        this.widgets.add(widget);
        return widget;
    }

    /** The live widget list. */
    public List<AbstractWidget> children() {
        return this.widgets;
    }

    /**
     * The body is empty here, so the screen's widgets put nothing into the extractor; the game's
     * Screen also draws its renderable widgets.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Always false here. The game forwards a scroll to the child under the mouse and returns what
     * that child answers.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void onClose() {
        this.minecraft.setScreenAndShow(null);
    }
}
