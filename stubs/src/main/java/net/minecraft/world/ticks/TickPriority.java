// Stand-in for Minecraft's net.minecraft.world.ticks.TickPriority: only what Seed Renderer calls.
package net.minecraft.world.ticks;

/**
 * Minecraft also numbers these from -3 to 3; this stub keeps only their order.
 */
public enum TickPriority {
    EXTREMELY_HIGH, VERY_HIGH, HIGH, NORMAL, LOW, VERY_LOW, EXTREMELY_LOW
}
