// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: only what Seed Renderer calls.
package net.minecraft.world.level.chunk;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Makes a dimension's terrain. Deliberately has no per-step feature list field. */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract int getSeaLevel();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState);

    /** The TERRAIN stage: every block of the chunk from the generator's own base columns. */
    public void fillFromNoise(ChunkAccess chunk, RandomState randomState) {
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        NoiseColumn[] columns = new NoiseColumn[256];
        for (int i = 0; i < 256; i++) columns[i] = getBaseColumn(x0 + (i & 15), z0 + (i >> 4), chunk, randomState);
        LevelChunkSection[] sections = chunk.getSections();
        for (int s = 0; s < sections.length; s++) {
            int y0 = chunk.getMinY() + (s << 4);
            sections[s].fill(columns[0].getBlock(y0));
            for (int i = 0; i < 256; i++) {
                for (int dy = 0; dy < 16; dy++) sections[s].setBlockState(i & 15, dy, i >> 4, columns[i].getBlock(y0 + dy));
            }
        }
        chunk.primeHeightmaps();
    }

    /**
     * The surface stage: a plain rule of the stand-in's own (not the mod's palette) over a stone top, four blocks deep,
     * by the biome's name; ice on the water of frozen biomes. Needs the heightmaps of {@link #fillFromNoise}.
     */
    public void buildSurface(ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomes) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 256; i++) {
            int x = chunk.getPos().getMinBlockX() + (i & 15), z = chunk.getPos().getMinBlockZ() + (i >> 4);
            int top = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            if (!chunk.getBlockState(cursor.set(x, top, z)).is(Blocks.STONE)) continue;
            String biome = biomes.apply(cursor).unwrapKey().map(key -> key.identifier().getPath()).orElse("");
            BlockState[] rule = surface(biome, chunk.getBlockState(cursor.set(x, top + 1, z)).liquid());
            for (int d = 0; d < 4 && rule != null && chunk.getBlockState(cursor.set(x, top - d, z)).is(Blocks.STONE); d++) {
                chunk.setBlockState(cursor, rule[d == 0 ? 0 : 1]);
            }
            // Ice goes by the biome's name here, while the game freezes water by the biome's
            // temperature.
            if (biome.contains("frozen") && chunk.getBlockState(cursor.set(x, getSeaLevel() - 1, z)).is(Blocks.WATER)) {
                chunk.setBlockState(cursor, Blocks.ICE.defaultBlockState());
            }
        }
        chunk.primeHeightmaps();
    }

    /** Top and filler by the biome's name and whether water covers it; null keeps the stone. */
    private static BlockState[] surface(String biome, boolean underWater) {
        if (biome.matches(".*(desert|beach|warm).*")) return states(Blocks.SAND, Blocks.SANDSTONE);
        if (biome.contains("badlands")) return states(Blocks.RED_SAND, Blocks.ORANGE_TERRACOTTA);
        if (biome.contains("mushroom")) return states(Blocks.MYCELIUM, Blocks.DIRT);
        if (biome.contains("deep")) return states(Blocks.GRAVEL, Blocks.GRAVEL);
        if (biome.matches(".*(ocean|river).*")) return states(Blocks.SAND, Blocks.SAND);
        if (biome.contains("stony")) return null;
        if (biome.contains("gravelly")) return states(Blocks.GRAVEL, Blocks.GRAVEL);
        if (biome.matches(".*(peaks|slopes).*")) return states(Blocks.SNOW_BLOCK, Blocks.STONE);
        return underWater ? states(Blocks.DIRT, Blocks.DIRT) : states(Blocks.GRASS_BLOCK, Blocks.DIRT);
    }

    private static BlockState[] states(net.minecraft.world.level.block.Block top, net.minecraft.world.level.block.Block filler) {
        return new BlockState[] {top.defaultBlockState(), filler.defaultBlockState()};
    }
}
