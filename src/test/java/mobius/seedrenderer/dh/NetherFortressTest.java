/*
 * Solves a fortress layout for one site twice under seed 99 and once under seed 100, then scans a
 * 401-block square around the site's centre column by column. The repeat must give the same piece
 * everywhere, and no piece may lie past REACH. Every piece in reach must have its bottom below its
 * top. The centre must hold a piece, more than 1000 columns must be covered, and seed 100 must
 * differ somewhere.
 */
package mobius.seedrenderer.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A fortress layout is the seed's own: the same for the same seed and site, and within reach of the site. */
class NetherFortressTest {

    private static final int REACH = 131;

    @Test
    void layoutIsDeterministicAndWithinReach() {
        int siteX = -7;
        int siteZ = 12;
        // Chunk -7 starts at block -112, so the centre is -104. Chunk 12 gives 192 + 8 = 200.
        int centreX = (siteX << 4) + 8;
        int centreZ = (siteZ << 4) + 8;
        NetherFortress.Layout layout = NetherFortress.solve(99L, siteX, siteZ);
        NetherFortress.Layout again = NetherFortress.solve(99L, siteX, siteZ);
        NetherFortress.Layout other = NetherFortress.solve(100L, siteX, siteZ);
        int covered = 0;
        int differs = 0;
        for (int x = centreX - 200; x <= centreX + 200; x++) {
            for (int z = centreZ - 200; z <= centreZ + 200; z++) {
                NetherFortress.Placed piece = layout.pieceAt(x, z);
                assertEquals(shape(piece), shape(again.pieceAt(x, z)));
                if (!shape(piece).equals(shape(other.pieceAt(x, z)))) {
                    differs++;
                }
                // Reach is the larger of the two axis distances, so the allowed area is a square,
                // not a circle.
                if (Math.max(Math.abs(x - centreX), Math.abs(z - centreZ)) > REACH) {
                    assertNull(piece);
                } else if (piece != null) {
                    covered++;
                    assertTrue(NetherFortressShapes.bottomOf(piece) < NetherFortressShapes.topOf(piece));
                }
            }
        }
        assertNotEquals(null, layout.pieceAt(centreX, centreZ));
        assertTrue(covered > 1000);
        assertTrue(differs > 0);
    }

    /**
     * Pieces are compared by their vertical span, with - standing for no piece.
     */
    private static String shape(NetherFortress.Placed piece) {
        return piece == null ? "-" : NetherFortressShapes.bottomOf(piece) + "/" + NetherFortressShapes.topOf(piece);
    }
}
