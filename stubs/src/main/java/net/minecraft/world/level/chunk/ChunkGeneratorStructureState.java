// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState: only what Seed Renderer calls.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

/** The seed and structure sets structures are placed with; no sets by default. */
public class ChunkGeneratorStructureState {
    private final long levelSeed;
    private final List<Holder<StructureSet>> sets;

    public ChunkGeneratorStructureState(long levelSeed, List<Holder<StructureSet>> sets) {
        this.levelSeed = levelSeed;
        this.sets = sets;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return sets;
    }

    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        // Always empty; the game computes these ring positions.
        return List.of();
    }
}
