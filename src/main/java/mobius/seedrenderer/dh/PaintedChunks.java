/*
 * Works out once per chunk which placed features stand in it, and keeps the answer for later
 * draws. read builds a World only when the offered biomes can paint something. On a cache miss,
 * World.at calls paint, which samples the middle column's surface and biome. It then lets
 * TreeGrower place that biome's features on a fresh Terrain and shifts the grown blocks into
 * chunk-local coordinates. Terrain answers block and heightmap queries from sampled surface
 * heights, keeping one height per column.
 */
package mobius.seedrenderer.dh;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Mod features painted into chunks as they are drawn.
 *
 * {@link TreeGrower} places the features of the biome found at the middle of
 * each chunk onto sampled terrain; the result is cached per chunk.
 */
public final class PaintedChunks
{
    /**
     * When the cache holds this many chunks, the next new chunk empties it before being stored, so
     * memory stays bounded at the cost of painting again.
     */
    private static final int LIMIT = 16384;
    /**
     * Returned for chunks with nothing painted; the cache holds it as an empty Optional, since
     * ConcurrentHashMap rejects null values.
     */
    private static final TreeTemplate NOTHING = null;

    private PaintedChunks() {}

    public static final class World
    {
        private final TreeGrower.World world;
        private final int seaLevel;
        private final int minY;
        private final long seed;
        private final boolean floating;
        /**
         * An empty Optional records a chunk already painted with nothing, so it is not painted
         * again.
         */
        private final ConcurrentHashMap<Long, Optional<TreeTemplate>> painted = new ConcurrentHashMap<>();
        /**
         * Serialises misses so each uncached chunk is painted by one thread at a time, while hits
         * read the map without locking.
         */
        private final Object brush = new Object();

        World(TreeGrower.World world, int seaLevel, int minY, long seed, boolean floating)
        {
            this.world = world;
            this.floating = floating;
            this.seaLevel = seaLevel;
            this.minY = minY;
            this.seed = seed;
        }

        /**
         * The features standing in this chunk, in chunk-local coordinates, or
         * null when nothing is there.
         */
        TreeTemplate at(SeedColumnSampler sampler, int chunkX, int chunkZ)
        {
            // chunkX goes in the high 32 bits and chunkZ in the low 32; the mask stops a negative
            // chunkZ from sign-extending over chunkX, so (0, -1) packs to 0x00000000FFFFFFFF.
            long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
            Optional<TreeTemplate> known = painted.get(key);
            if (known != null)
            {
                return known.orElse(NOTHING);
            }

            synchronized (brush)
            {
                // Checked again, since another thread may have painted this chunk while this one
                // waited for the lock.
                known = painted.get(key);
                if (known == null)
                {
                    known = Optional.ofNullable(paint(sampler, chunkX, chunkZ));
                    if (painted.size() >= LIMIT)
                    {
                        painted.clear();
                    }
                    painted.put(key, known);
                }
            }

            return known.orElse(NOTHING);
        }

        private TreeTemplate paint(SeedColumnSampler sampler, int chunkX, int chunkZ)
        {
            int middleX = (chunkX << 4) + 8;
            int middleZ = (chunkZ << 4) + 8;
            // Non-floating worlds lift the surface to sea level, so an ocean chunk reads its biome
            // at the water line rather than on the sea bed.
            int middleY = floating
                    ? Math.max(sampler.floatingSurfaceHeight(middleX, middleZ), minY)
                    : Math.max(sampler.surfaceHeight(middleX, middleZ, SampleQuality.STANDARD, 1), seaLevel);
            Holder<Biome> biome = sampler.biome(middleX, middleY, middleZ);
            List<Holder<PlacedFeature>> features = BiomeTrees.paintingFor(biome);
            if (features.isEmpty())
            {
                return NOTHING;
            }

            // The feature list comes from the middle biome alone, though the grower gets a
            // per-position biome lookup from the same sampler.
            TreeGrower.Grown grown = TreeGrower.paint(
                    features,
                    new Terrain(sampler, seaLevel, floating),
                    world,
                    pos -> sampler.biome(pos.getX(), pos.getY(), pos.getZ()),
                    seed,
                    chunkX,
                    chunkZ
            );
            if (grown.isEmpty())
            {
                return NOTHING;
            }

            // World coordinates become offsets within the chunk, with Y counted from minY: x = 50
            // in chunk 3 becomes 2, and y = 64 with minY = -64 becomes 128.
            List<BlockPos> positions = new ArrayList<>(grown.positions().size());
            for (BlockPos pos : grown.positions())
            {
                positions.add(new BlockPos(
                        pos.getX() - (chunkX << 4),
                        pos.getY() - minY,
                        pos.getZ() - (chunkZ << 4)
                ));
            }

            return TreeTemplate.placed("painted chunk", positions, grown.states());
        }
    }

    static TreeGrower.Terrain terrain(SeedColumnSampler sampler, int seaLevel)
    {
        return new Terrain(sampler, seaLevel, false);
    }

    /**
     * Terrain as the sampler sees it: stone up to the surface, water below sea
     * level and air above; floating worlds ask the sampler block by block.
     * Surface heights are cached per column.
     */
    private static final class Terrain implements TreeGrower.Terrain
    {
        private static final BlockState STONE = Blocks.STONE.defaultBlockState();
        private static final BlockState WATER = Blocks.WATER.defaultBlockState();
        private static final BlockState AIR = Blocks.AIR.defaultBlockState();

        private final SeedColumnSampler sampler;
        private final int seaLevel;
        private final boolean floating;
        private final Long2IntOpenHashMap heights = new Long2IntOpenHashMap();

        Terrain(SeedColumnSampler sampler, int seaLevel, boolean floating)
        {
            this.sampler = sampler;
            this.seaLevel = seaLevel;
            this.floating = floating;
            this.heights.defaultReturnValue(Integer.MIN_VALUE);
        }

        /**
         * Samples each column once per Terrain and reuses it; Integer.MIN_VALUE, set as the map's
         * default, marks a column not yet sampled.
         */
        private int groundAt(int x, int z)
        {
            long key = BlockPos.asLong(x, 0, z);
            int known = this.heights.get(key);
            if (known != Integer.MIN_VALUE)
            {
                return known;
            }

            int surface = this.floating
                    ? this.sampler.floatingSurfaceHeight(x, z)
                    : this.sampler.surfaceHeight(x, z, SampleQuality.STANDARD, 1);
            this.heights.put(key, surface);
            return surface;
        }

        @Override
        public BlockState at(int x, int y, int z)
        {
            if (this.floating)
            {
                // Floating worlds skip the height cache and sea level: each block is stone or air
                // by the sampler's solidity test.
                return this.sampler.solidAt(x, y, z) ? STONE : AIR;
            }

            if (y <= groundAt(x, z))
            {
                return STONE;
            }

            // With sea level 63 and ground 50, y 51 to 62 is water and y 63 is air.
            return y < this.seaLevel ? WATER : AIR;
        }

        @Override
        public int surface(Heightmap.Types type, int x, int z)
        {
            // One above the ground; with ground 50 and sea level 63, OCEAN_FLOOR gives 51 and
            // every other type gives 63.
            int ground = groundAt(x, z) + 1;
            return switch (type)
            {
                case OCEAN_FLOOR, OCEAN_FLOOR_WG -> ground;
                default -> Math.max(ground, this.seaLevel);
            };
        }
    }

    /**
     * Null when the biomes on offer grow no features at all, so a dimension
     * with nothing to paint costs nothing.
     */
    public static World read(WorldBasis basis, ChunkGenerator generator, Iterable<Holder<Biome>> biomes, int minY, int height, int seaLevel, boolean floating)
    {
        // A feature offered by several biomes is counted once per biome, so the logged total can
        // exceed the distinct features.
        int features = 0;
        for (Holder<Biome> biome : biomes)
        {
            features += BiomeTrees.paintingFor(biome).size();
        }
        if (features == 0)
        {
            return null;
        }

        SeedRenderer.LOGGER.info(
                "Seed Renderer paints {} features of mods into the chunks of {} as they are drawn",
                features, basis.dimensionName()
        );

        return new World(
                new TreeGrower.World(generator, minY, height, basis.anyLevel(), basis.level()),
                seaLevel,
                minY,
                basis.seed(),
                floating
        );
    }
}
