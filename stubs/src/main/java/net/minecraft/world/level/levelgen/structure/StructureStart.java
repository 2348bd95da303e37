// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

/** The pieces of one generated structure; valid when it has any. */
public record StructureStart(List<StructurePiece> getPieces) {
    public static final StructureStart INVALID_START = new StructureStart(List.of());

    public boolean isValid() {
        return !getPieces.isEmpty();
    }
}
