package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

/**
 * How a fortress piece looks in one column: a brick floor, rails on bridges, walls and a roof on halls
 * and rooms, air inside, and brick pillars down to the ground where it is held up.
 */
public final class NetherFortressShapes {

    // The floor is this many rows thick, ending on the piece's floor row.
    private static final int FLOOR_ROWS = 3;
    private static final int RAIL_ROWS = 1;
    // Halls and rooms: walls this high above the floor, then a roof row.
    private static final int WALL_ROWS = 4;
    private static final int ROOF_ROWS = 1;
    // Gaps in a square piece's edge on each face's centre line: a crossing leaves the bridge lane open,
    // a room leaves a door.
    private static final int CROSSING_GAP = 2;
    private static final int DOOR_GAP = 1;
    private static final int DOOR_ROWS = 3;
    // Bridges stand on two-column pillars every ten; crossings on their centre.
    private static final int PILLAR_PERIOD = 10;
    private static final int PILLAR_FROM = 4;
    private static final int PILLAR_ROWS = 2;
    private static final int CROSSING_PILLAR = 3;

    private NetherFortressShapes() {}

    /** The lowest row of the piece, absolute. */
    static int bottomOf(NetherFortress.Placed piece) {
        // The floor fills floorY - 2 to floorY: floorY 60 gives 58.
        return piece.floorY + 1 - FLOOR_ROWS;
    }

    /** The row above the piece's highest one, absolute. */
    static int topOf(NetherFortress.Placed piece) {
        // Exclusive. For floorY 60, a hall or room gives 66 (walls and roof) and a bridge 62 (one
        // rail row).
        return piece.floorY + 1 + (piece.kind.enclosed() ? WALL_ROWS + ROOF_ROWS : RAIL_ROWS);
    }

    /** Whether the piece stands on brick down to the ground in this column. */
    static boolean supportsAt(NetherFortress.Placed piece, int worldX, int worldZ) {
        switch (piece.kind) {
            case BRIDGE:
                int along = piece.alongX ? worldX - piece.minX : worldZ - piece.minZ;
                // Pillars stand at 4 and 5, 14 and 15, and so on along the bridge, counted from
                // its min end.
                int phase = Math.floorMod(along - PILLAR_FROM, PILLAR_PERIOD);
                return phase < PILLAR_ROWS;
            case CROSSING:
                // A 7 by 7 block of pillar columns under the crossing's centre.
                return Math.abs(worldX - centre(piece.minX, piece.maxX)) <= CROSSING_PILLAR
                        && Math.abs(worldZ - centre(piece.minZ, piece.maxZ)) <= CROSSING_PILLAR;
            default:
                // Halls and rooms sit on a full foundation.
                return true;
        }
    }

    /**
     * Writes this column of the piece into the window [fromY, toY): pillar brick up to the piece when
     * supported, the floor, air inside, then rail, wall or roof brick. Returns the row it stopped at.
     */
    static int emit(ColumnWriter column, NetherFortress.Placed piece, boolean supported,
                    int worldX, int worldZ, int fromY, int toY, int minY,
                    IDhApiBlockStateWrapper brick, IDhApiBlockStateWrapper air,
                    IDhApiBiomeWrapper biome, int blockLight, int skyLight) {
        int walk = piece.floorY + 1;
        int cursor = fromY;
        // Boundaries of four parts: below the piece, the floor, the air above it, then the rail,
        // wall or roof brick up to the top.
        int[] ends = {bottomOf(piece), walk, upperFrom(piece, worldX, worldZ), topOf(piece)};
        for (int part = 0; part < ends.length; part++) {
            int end = Math.min(ends[part], toY);
            // Parts wholly below fromY are skipped. If fromY is already at or above the top, fromY
            // comes back unchanged.
            if (end <= cursor) {
                continue;
            }
            // Parts alternate brick, air, brick; below the piece it is pillar or nothing.
            boolean solid = part == 0 ? supported : (part & 1) == 1;
            // The column writer is indexed from minY, not by absolute y.
            column.add(cursor - minY, end - minY, solid ? brick : air, biome, blockLight, skyLight);
            cursor = end;
        }
        return cursor;
    }

    /** The first row of brick above the walkway in this column, or the top when there is none. */
    private static int upperFrom(NetherFortress.Placed piece, int worldX, int worldZ) {
        int walk = piece.floorY + 1;
        int top = topOf(piece);
        boolean enclosed = piece.kind.enclosed();
        boolean edge;
        int offset = Integer.MAX_VALUE;
        if (piece.kind.square()) {
            // Columns on the x faces are checked first, so corners measure their offset along z.
            // That offset is at least 4, wider than any gap, so corners stay solid.
            if (worldX == piece.minX || worldX == piece.maxX) {
                edge = true;
                offset = Math.abs(worldZ - centre(piece.minZ, piece.maxZ));
            } else if (worldZ == piece.minZ || worldZ == piece.maxZ) {
                edge = true;
                offset = Math.abs(worldX - centre(piece.minX, piece.maxX));
            } else {
                edge = false;
            }
        } else {
            edge = piece.alongX ? worldZ == piece.minZ || worldZ == piece.maxZ
                    : worldX == piece.minX || worldX == piece.maxX;
        }
        // In a gap, a room leaves a 3-row door, and a crossing leaves the whole height open for
        // the bridge lane.
        if (edge && offset <= (enclosed ? DOOR_GAP : CROSSING_GAP)) {
            return enclosed ? walk + DOOR_ROWS : top;
        }
        if (edge) {
            return walk;
        }
        // Inside, halls and rooms have only the roof row; bridges and crossings have no brick
        // above the walkway.
        return enclosed ? top - ROOF_ROWS : top;
    }

    private static int centre(int min, int max) {
        return (min + max) >> 1;
    }
}
