// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Starts at the ring positions the structure state holds. */
public class ConcentricRingsStructurePlacement extends StructurePlacement {
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Null rings throw here; Minecraft answers false.
        return state.getRingPositionsFor(this).contains(new ChunkPos(chunkX, chunkZ));
    }
}
