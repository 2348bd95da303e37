// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: only what Seed Renderer calls.
package net.minecraft.world.level.chunk.status;

/** In order: EMPTY (nothing), TERRAIN (the base columns), FULL (with the surface). */
public final class ChunkStatus {
    /**
     * The game has more steps between EMPTY and FULL.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus TERRAIN = new ChunkStatus("terrain", 1);
    public static final ChunkStatus FULL = new ChunkStatus("full", 2);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
