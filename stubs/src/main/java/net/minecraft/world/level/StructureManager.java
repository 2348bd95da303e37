// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: only what Seed Renderer calls.
package net.minecraft.world.level;

/** The structures of a level; carries nothing here. */
public class StructureManager {
}
