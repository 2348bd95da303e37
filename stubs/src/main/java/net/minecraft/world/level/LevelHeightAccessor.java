// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: only what Seed Renderer calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    /** The highest buildable y. */
    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            public int getMinY() { return minY; }
            public int getHeight() { return height; }
        };
    }
}
