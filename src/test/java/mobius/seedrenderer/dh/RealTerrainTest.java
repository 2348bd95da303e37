package mobius.seedrenderer.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 13: with realTerrain on, the server's ticks make real chunks around the player, two a tick, out to the radius and no further. */
class RealTerrainTest {
    @Test
    void spiralReachesItsRadius() throws Exception {
        // Radius 3 chunks bounds every count asserted below.
        Host host = Host.start(Host.Options.of(3, 100, -40).details(0).config("realTerrain", true).config("realTerrainRadiusChunks", 3));
        ServerChunkCache chunks = host.server.overworld().getChunkSource();
        int spawn = chunks.getLoadedChunksCount(); // the spawn area, around 0,0, apart from the spiral's
        host.tick(5);
        // Five ticks at two chunks a tick make exactly ten beyond the spawn area; a higher count
        // means the per-tick cap was exceeded.
        assertEquals(spawn + 10, chunks.getLoadedChunksCount());
        // The >> 4 shifts floor, so block -40 falls in chunk -3 and block 100 in chunk 6. This is
        // the player's own chunk, made in the first ticks.
        assertNotNull(chunks.getChunkNow(100 >> 4, -40 >> 4), "nearest first");
        host.tick(100);
        // Rings 0..3 kept within a circle of each ring's radius: 1 + 8 + 12 + 12.
        assertEquals(spawn + 33, chunks.getLoadedChunksCount());
        assertNotNull(chunks.getChunkNow((100 >> 4) + 3, (-40 >> 4) + 1));
        // The chunk 3 across and 1 down, at squared distance 10, is inside the circle. The 3 by 3
        // corner, at squared distance 18, is not.
        assertNull(chunks.getChunkNow((100 >> 4) + 3, (-40 >> 4) + 3), "a corner outside the circle");
        assertNull(chunks.getChunkNow((100 >> 4) + 4, -40 >> 4), "beyond the radius");
        assertTrue(host.command("seedrenderer status").contains("Real terrain: 33 real chunks generated"));

        // The player walks off: the spiral starts again around them.
        host.player.setPos(new BlockPos(1000, 80, 1000));
        host.tick(100);
        // The new spot is far from the first, so its 33 chunks share none with the first 33, and
        // the first 33 stay loaded.
        assertEquals(spawn + 66, chunks.getLoadedChunksCount());
        assertNotNull(chunks.getChunkNow(1000 >> 4, 1000 >> 4));
    }
}
