// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: only what Seed Renderer calls.
package net.minecraft.world.level.block;

/** A structure mirror. */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK
}
