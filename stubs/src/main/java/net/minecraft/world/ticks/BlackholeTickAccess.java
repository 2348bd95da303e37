// Stand-in for Minecraft's net.minecraft.world.ticks.BlackholeTickAccess: only what Seed Renderer calls.
package net.minecraft.world.ticks;

/** Tick access that keeps nothing. */
public class BlackholeTickAccess {
    private static final LevelTickAccess<Object> EMPTY = (pos, type) -> false;

    @SuppressWarnings("unchecked")
    public static <T> LevelTickAccess<T> emptyLevelList() {
        return (LevelTickAccess<T>) EMPTY;
    }
}
