package mobius.seedrenderer.dh;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A fortress layout solved from the seed alone: bridges and bridge crossings out from the site, running
 * into enclosed halls and rooms, all on one floor level. Pieces are axis-aligned boxes that never overlap.
 */
public final class NetherFortress {

    // NetherFeatures looks for pieces this far from a site's centre, so none may reach further.
    private static final int REACH = 131;
    /**
     * Building stops at this many pieces even while exits remain open.
     */
    private static final int MAX_PIECES = 64;
    /**
     * Exits deeper than this are dropped.
     */
    private static final int MAX_DEPTH = 12;

    // Floor tops lie in [FLOOR_MIN, FLOOR_MIN + FLOOR_SPREAD).
    private static final int FLOOR_MIN = 56;
    private static final int FLOOR_SPREAD = 16;

    /**
     * Half-widths: a crossing is 19 by 19, a room 9 by 9, and bridges and halls are 5 wide.
     */
    private static final int CROSSING_HALF = 9;
    private static final int ROOM_HALF = 4;
    private static final int LANE_HALF = 2;
    /**
     * Bridges run 10 to 19 long, halls 7 to 15.
     */
    private static final int BRIDGE_MIN = 10;
    private static final int BRIDGE_SPREAD = 10;
    private static final int HALL_MIN = 7;
    private static final int HALL_SPREAD = 9;

    /**
     * Directions 0 to 3 are +x, +z, -x, -z. (dir + 1) & 3 and (dir + 3) & 3 are the two sides.
     */
    private static final int[] DX = {1, 0, -1, 0};
    private static final int[] DZ = {0, 1, 0, -1};

    private NetherFortress() {}

    enum Kind {
        BRIDGE, CROSSING, HALL, ROOM;

        boolean enclosed() {
            return this == HALL || this == ROOM;
        }

        boolean square() {
            return this == CROSSING || this == ROOM;
        }
    }

    /** One piece: its kind, its footprint (inclusive) and the top row of its floor. */
    public static final class Placed {
        final Kind kind;
        final int minX;
        final int minZ;
        final int maxX;
        final int maxZ;
        final int floorY;
        /** For bridges and halls: whether they run along x. */
        final boolean alongX;

        Placed(Kind kind, int minX, int minZ, int maxX, int maxZ, int floorY, boolean alongX) {
            this.kind = kind;
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
            this.floorY = floorY;
            this.alongX = alongX;
        }

        boolean covers(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        boolean overlaps(Placed other) {
            return minX <= other.maxX && other.minX <= maxX && minZ <= other.maxZ && other.minZ <= maxZ;
        }
    }

    /** The pieces of one site, with their common bounds for a fast miss. Immutable. */
    public static final class Layout {
        private final Placed[] pieces;
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;

        Layout(List<Placed> list) {
            pieces = list.toArray(new Placed[0]);
            // With no pieces the bounds stay inverted and pieceAt misses every column.
            int x0 = Integer.MAX_VALUE;
            int z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE;
            int z1 = Integer.MIN_VALUE;
            for (Placed piece : pieces) {
                x0 = Math.min(x0, piece.minX);
                z0 = Math.min(z0, piece.minZ);
                x1 = Math.max(x1, piece.maxX);
                z1 = Math.max(z1, piece.maxZ);
            }
            minX = x0;
            minZ = z0;
            maxX = x1;
            maxZ = z1;
        }

        /** The piece covering this column, or null. */
        public Placed pieceAt(int worldX, int worldZ) {
            if (worldX < minX || worldX > maxX || worldZ < minZ || worldZ > maxZ) {
                return null;
            }
            // Pieces never overlap, so at most one covers the column.
            for (Placed piece : pieces) {
                if (piece.covers(worldX, worldZ)) {
                    return piece;
                }
            }
            return null;
        }
    }

    /** The layout of the fortress at this site; the same for the same seed and site. */
    public static Layout solve(long seed, int siteChunkX, int siteChunkZ) {
        // Same seed and site, same Random sequence, same layout. The multiplications are done in
        // long.
        Random random = new Random(seed ^ (siteChunkX * 341873128712L) ^ (siteChunkZ * 132897987541L));
        // The middle of the site chunk: chunk 3 gives block 56.
        int centreX = (siteChunkX << 4) + 8;
        int centreZ = (siteChunkZ << 4) + 8;
        int floorY = FLOOR_MIN + random.nextInt(FLOOR_SPREAD);
        List<Placed> pieces = new ArrayList<>();
        pieces.add(new Placed(Kind.CROSSING, centreX - CROSSING_HALF, centreZ - CROSSING_HALF,
                centreX + CROSSING_HALF, centreZ + CROSSING_HALF, floorY, true));
        // Open exits: the first column past a piece's face on its centre line, the way out, depth, kind.
        ArrayDeque<int[]> exits = new ArrayDeque<>();
        for (int dir = 0; dir < 4; dir++) {
            // One column past each face of the central crossing: centre ± 10.
            exits.add(new int[] {centreX + DX[dir] * (CROSSING_HALF + 1),
                    centreZ + DZ[dir] * (CROSSING_HALF + 1), dir, 1, Kind.CROSSING.ordinal()});
        }
        // First in, first out: the fortress grows breadth first, and earlier exits claim space
        // first.
        while (!exits.isEmpty() && pieces.size() < MAX_PIECES) {
            int[] exit = exits.poll();
            int x = exit[0];
            int z = exit[1];
            int dir = exit[2];
            int depth = exit[3];
            // next() rolls before the depth check. Every exit consumes the same draws, and
            // reordering them would change every later layout.
            Kind kind = next(Kind.values()[exit[4]], random);
            if (kind == null || depth > MAX_DEPTH) {
                continue;
            }
            int half = kind == Kind.CROSSING ? CROSSING_HALF : kind == Kind.ROOM ? ROOM_HALF : LANE_HALF;
            // Square pieces are as long as they are wide, 19 or 9. Lanes draw a random length.
            int length = kind.square() ? 2 * half + 1
                    : kind == Kind.BRIDGE ? BRIDGE_MIN + random.nextInt(BRIDGE_SPREAD)
                    : HALL_MIN + random.nextInt(HALL_SPREAD);
            // The footprint runs from the exit column to the far end and is widened by half across
            // the direction. For example, exit (10, 0), direction +x, length 12 gives x 10..21, z
            // -2..2.
            int farX = x + DX[dir] * (length - 1);
            int farZ = z + DZ[dir] * (length - 1);
            int acrossX = DZ[dir] != 0 ? half : 0;
            int acrossZ = DX[dir] != 0 ? half : 0;
            Placed piece = new Placed(kind, Math.min(x, farX) - acrossX, Math.min(z, farZ) - acrossZ,
                    Math.max(x, farX) + acrossX, Math.max(z, farZ) + acrossZ, floorY, DX[dir] != 0);
            // A rejected piece opens no exits, so its branch ends, but its random draws are
            // already spent.
            if (!fits(piece, centreX, centreZ, pieces)) {
                continue;
            }
            pieces.add(piece);
            // A square piece's centre is half past its entry column. From there, half + 1 reaches
            // one past each face; a lane's exit is one past its far end.
            int midX = kind.square() ? x + DX[dir] * half : x;
            int midZ = kind.square() ? z + DZ[dir] * half : z;
            int reach = kind.square() ? half + 1 : length;
            exits.add(new int[] {midX + DX[dir] * reach, midZ + DZ[dir] * reach, dir, depth + 1, kind.ordinal()});
            if (kind.square()) {
                // Turns 1 and 3 open the two side faces. The back face is the entry and is not
                // reopened.
                for (int turn = 1; turn <= 3; turn += 2) {
                    int side = (dir + turn) & 3;
                    exits.add(new int[] {midX + DX[side] * reach, midZ + DZ[side] * reach, side, depth + 1,
                            kind.ordinal()});
                }
            }
        }
        return new Layout(pieces);
    }

    /** What follows a piece of this kind, or null for a dead end. */
    private static Kind next(Kind from, Random random) {
        // Drawn even when the result is fixed, one draw per exit, to keep the sequence stable.
        int roll = random.nextInt(10);
        switch (from) {
            case CROSSING:
                return Kind.BRIDGE;
            case BRIDGE:
                return roll < 4 ? Kind.BRIDGE : roll < 7 ? Kind.CROSSING : Kind.HALL;
            case HALL:
                return roll < 5 ? Kind.HALL : roll < 8 ? Kind.ROOM : null;
            default:
                return roll < 8 ? Kind.HALL : null;
        }
    }

    private static boolean fits(Placed piece, int centreX, int centreZ, List<Placed> pieces) {
        if (piece.minX < centreX - REACH || piece.maxX > centreX + REACH
                || piece.minZ < centreZ - REACH || piece.maxZ > centreZ + REACH) {
            return false;
        }
        for (Placed other : pieces) {
            if (piece.overlaps(other)) {
                return false;
            }
        }
        return true;
    }
}
