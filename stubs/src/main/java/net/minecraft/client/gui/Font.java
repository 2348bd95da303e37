// Stand-in for Minecraft's net.minecraft.client.gui.Font: only what Seed Renderer calls.
package net.minecraft.client.gui;

/** The text renderer; widgets only carry it. */
public class Font {
}
