// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: only what Seed Renderer calls.
package net.minecraft.world.level.block;

/** A structure rotation, clockwise. */
public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
