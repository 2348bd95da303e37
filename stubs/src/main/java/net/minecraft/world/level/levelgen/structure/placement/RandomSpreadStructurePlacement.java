// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/**
 * One start per spacing x spacing region of chunks, offset by a salted random in [0, spacing - separation);
 * optionally thinned by frequency (legacy type 1) and kept out of chunkCount chunks of another placement.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;
    private final float frequency;
    private final StructurePlacement exclusion;
    private final int exclusionChunks;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt, float frequency, StructurePlacement exclusion, int exclusionChunks) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
        this.frequency = frequency;
        this.exclusion = exclusion;
        this.exclusionChunks = exclusionChunks;
    }

    /** The game's villages: 34/8, salt 10387312. */
    public static RandomSpreadStructurePlacement villages() {
        return new RandomSpreadStructurePlacement(34, 8, 10387312, 1.0F, null, 0);
    }

    /** The game's pillager outposts: 32/8, salt 165745296, frequency 0.2, not within 10 chunks of a village. */
    public static RandomSpreadStructurePlacement outposts(StructurePlacement villages) {
        return new RandomSpreadStructurePlacement(32, 8, 165745296, 0.2F, villages, 10);
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureWithSalt(seed, regionX, regionZ, salt);
        int range = spacing - separation;
        // Always a linear spread here; Minecraft's triangular type averages two draws per axis.
        return new ChunkPos(regionX * spacing + random.nextInt(range), regionZ * spacing + random.nextInt(range));
    }

    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        long seed = state.getLevelSeed();
        if (!getPotentialStructureChunk(seed, chunkX, chunkZ).equals(new ChunkPos(chunkX, chunkZ))) {
            return false;
        }
        // Any frequency below 1 uses legacy type 1 here; Minecraft follows the placement's chosen
        // reduction method.
        if (frequency < 1.0F) {
            // Legacy type 1: java.util.Random's sequence, one int drawn and dropped (salt unused).
            LegacyRandomSource random = new LegacyRandomSource((long) (chunkX >> 4) ^ (long) (chunkZ >> 4) << 4 ^ seed);
            random.nextInt();
            if (random.nextInt((int) (1.0F / frequency)) != 0) {
                return false;
            }
        }
        if (exclusion != null) {
            for (int x = chunkX - exclusionChunks; x <= chunkX + exclusionChunks; x++) {
                for (int z = chunkZ - exclusionChunks; z <= chunkZ + exclusionChunks; z++) {
                    if (exclusion.isStructureChunk(state, x, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
