// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether fluid counts as the surface. */
        public boolean countsFluid() {
            return this != OCEAN_FLOOR_WG && this != OCEAN_FLOOR;
        }
    }
}
