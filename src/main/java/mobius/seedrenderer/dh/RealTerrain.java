package mobius.seedrenderer.dh;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.config.SeedGenConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Generates real chunks around the player, a few each tick, spiralling
 * outward to the configured radius, so Distant Horizons can lay them over the
 * drawn terrain.
 */
public final class RealTerrain
{
    /** Chunks generated a tick. */
    private static final int CHUNKS_PER_TICK = 2;

    /**
     * When more than 2^20 (1,048,576) positions are remembered, the set is cleared.
     */
    private static final int REMEMBERED = 1 << 20;
    private static final AtomicLong GENERATED = new AtomicLong();

    /**
     * Weak keys let a level's walk go once the level is no longer referenced. The map is not
     * thread-safe, so it is only touched under its own lock.
     */
    private static final Map<ServerLevel, Walk> WALKS = new WeakHashMap<>();

    /** Where this level has got to among its chunks: the ring, the step, the rest. */
    private static final class Walk
    {
        private final Set<Long> done = new HashSet<>();
        private ChunkPos around;
        private int ring;
        private int step;
        private boolean said;
    }

    private RealTerrain()
    {
    }

    public static void tick(MinecraftServer server)
    {
        SeedGenConfig config = SeedGenConfig.get();
        if (!config.realTerrain || config.realTerrainRadius() <= 0)
        {
            return;
        }

        for (ServerLevel level : server.getAllLevels())
        {
            tickLevel(level, config.realTerrainRadius());
        }
    }

    private static void tickLevel(ServerLevel level, int radius)
    {
        if (level.players().isEmpty())
        {
            return;
        }

        Walk walk;
        synchronized (WALKS)
        {
            walk = WALKS.computeIfAbsent(level, ignored -> new Walk());
        }

        // Restart the spiral once the first player has moved more than a
        // quarter of the radius away from its centre.
        ChunkPos player = level.players().get(0).chunkPosition();
        // radius / 4 uses integer division, so a radius under 4 restarts the spiral on any move. A
        // restart keeps done, so chunks already asked for are skipped.
        if (walk.around == null
                || Math.abs(player.x() - walk.around.x()) > radius / 4
                || Math.abs(player.z() - walk.around.z()) > radius / 4)
        {
            walk.around = player;
            walk.ring = 0;
            walk.step = 0;
        }

        for (int asked = 0; asked < CHUNKS_PER_TICK; asked++)
        {
            ChunkPos next = advance(walk, radius);
            if (next == null)
            {
                return; // done for now; restart when the player moves far.
            }
            // A chunk already asked for does not use up this tick's budget. The loop only ends on
            // a null from advance, on a failure, or after CHUNKS_PER_TICK new chunks.
            if (!walk.done.add(next.pack()))
            {
                asked--;
                continue;
            }

            // The chunk just added is still generated after the clear.
            if (walk.done.size() > REMEMBERED)
            {
                walk.done.clear(); // forgetting only costs a repeated lookup
            }

            try
            {
                // The position is already in done, so if this call throws, the chunk is not asked
                // for again until done is cleared.
                level.getChunk(next.x(), next.z(), ChunkStatus.FULL, true);
                long total = GENERATED.incrementAndGet();
                if (!walk.said)
                {
                    walk.said = true;
                    SeedRenderer.LOGGER.info(
                            "Seed Renderer: generating real chunks out to {} chunks around the player in {}. "
                                    + "Distant Horizons lays them over the drawn terrain as they arrive; this is "
                                    + "slow and they are saved as walking there would save them.",
                            radius, level.dimension().identifier()
                    );
                }
                // Counts across all levels, logged every 4096 chunks.
                if (total % 4096 == 0)
                {
                    SeedRenderer.LOGGER.info("Seed Renderer: {} real chunks generated so far", total);
                }
            } catch (RuntimeException | LinkageError refused)
            {
                // The chunk could not be had; stop for this tick.
                return;
            }
        }
    }

    /**
     * The chunks around the player nearest first, spiralling outward ring by
     * ring and kept within a circle of each ring's radius.
     */
    private static ChunkPos advance(Walk walk, int radius)
    {
        while (walk.ring <= radius)
        {
            // Ring 0 is the single centre chunk. Ring r is the perimeter of a (2r+1)-square, which
            // has 8r cells.
            int side = walk.ring == 0 ? 1 : walk.ring * 8;
            if (walk.step >= side)
            {
                walk.ring++;
                walk.step = 0;
                continue;
            }

            int index = walk.step++;
            int dx;
            int dz;
            if (walk.ring == 0)
            {
                // step has already advanced, so the centre is given only once.
                return walk.around;
            }
            // Walk the four edges of the square ring.
            int perSide = walk.ring * 2;
            if (index < perSide + 1)
            {
                dx = -walk.ring + index;
                dz = -walk.ring;
            } else if (index < 2 * (perSide + 1) - 1)
            {
                dx = -walk.ring + (index - perSide - 1);
                dz = walk.ring;
            } else if (index < 2 * (perSide + 1) - 1 + perSide - 1)
            {
                dx = -walk.ring;
                dz = -walk.ring + 1 + (index - (2 * (perSide + 1) - 1));
            } else
            {
                dx = walk.ring;
                dz = -walk.ring + 1 + (index - (2 * (perSide + 1) - 1 + perSide - 1));
            }

            // Cells outside the ring's circle use up a step and are never returned. Ring 2 keeps
            // (2, 1), since 5 <= 6, and drops (2, 2), since 8 > 6.
            if (dx * dx + dz * dz <= walk.ring * walk.ring + walk.ring)
            {
                return new ChunkPos(walk.around.x() + dx, walk.around.z() + dz);
            }
        }
        return null;
    }

    public static String summary()
    {
        return GENERATED.get() + " real chunks generated";
    }
}
