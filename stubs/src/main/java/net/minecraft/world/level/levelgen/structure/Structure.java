// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A structure type with the biomes it may start in. Generates nothing unless a subclass does. */
public class Structure {
    private final HolderSet<Biome> biomes;

    public Structure(HolderSet<Biome> biomes) {
        this.biomes = biomes;
    }

    public HolderSet<Biome> biomes() {
        return biomes;
    }

    /**
     * Always gives the invalid start, whatever the arguments, whereas the game's Structure builds
     * pieces from the type's generation point.
     */
    public StructureStart generate(Holder<Structure> self, ResourceKey<Level> dimension, RegistryAccess access, ChunkGenerator generator,
                                   BiomeSource biomeSource, Climate.Sampler climate, RandomState randomState, StructureTemplateManager templates,
                                   long seed, ChunkPos chunk, int references, LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        return StructureStart.INVALID_START;
    }
}
