// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTickAccess: only what Seed Renderer calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** Scheduled ticks of one kind of thing. */
public interface LevelTickAccess<T> {
    boolean hasScheduledTick(BlockPos pos, T type);
}
