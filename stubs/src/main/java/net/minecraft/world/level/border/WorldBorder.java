// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: only what Seed Renderer calls.
package net.minecraft.world.level.border;

/** A level's border: its side length in blocks (the game's default unless set). */
public class WorldBorder {
    private double size = 59_999_968.0;

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
