/*
 * Supplies each vegetation or ice feature's shape as fixed parameters: trunk and canopy block
 * states, base trunk height with its random spread, canopy radius and height, and a canopy
 * profile. The profile selects the curve that canopyTopAt and canopyBottomAt trace over horizontal
 * distance from the trunk. captures delegates to TreeTemplates.of with the species itself.
 */
package mobius.seedrenderer.dh;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public enum TreeSpecies implements TreeShape {

	/**
	 * Arguments in order: log block, leaves block, base trunk height, trunk variation, canopy
	 * radius, canopy height, profile.
	 */
	OAK (Blocks.OAK_LOG,      Blocks.OAK_LEAVES,      4, 2, 2.4f, 4, Profile.BLOB),
	BIRCH (Blocks.BIRCH_LOG,     Blocks.BIRCH_LEAVES,    5, 2, 2.2f, 4, Profile.BLOB),
	SPRUCE (Blocks.SPRUCE_LOG,    Blocks.SPRUCE_LEAVES,   5, 3, 2.5f, 6, Profile.CONE),
	MEGA_SPRUCE (Blocks.SPRUCE_LOG,    Blocks.SPRUCE_LEAVES,  13, 8, 3.2f, 15, Profile.CONE),
	JUNGLE (Blocks.JUNGLE_LOG,   Blocks.JUNGLE_LEAVES,   4, 8, 2.2f, 3, Profile.BLOB),
	MEGA_JUNGLE (Blocks.JUNGLE_LOG,   Blocks.JUNGLE_LEAVES,  14, 12, 2.6f, 3, Profile.BLOB),
	ACACIA (Blocks.ACACIA_LOG,   Blocks.ACACIA_LEAVES,   6, 3, 4.0f, 1, Profile.PLATE),
	DARK_OAK (Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_LEAVES, 6, 2, 3.4f, 4, Profile.BLOB),
	PALE_OAK (Blocks.PALE_OAK_LOG, Blocks.PALE_OAK_LEAVES, 6, 2, 3.4f, 4, Profile.BLOB),
	CHERRY (Blocks.CHERRY_LOG,   Blocks.CHERRY_LEAVES,   7, 1, 4.6f, 5, Profile.BLOB),
	MANGROVE (Blocks.MANGROVE_LOG, Blocks.MANGROVE_LEAVES, 3, 2, 4.2f, 2, Profile.PLATE),
	SWAMP_OAK (Blocks.OAK_LOG,      Blocks.OAK_LEAVES,      5, 3, 3.0f, 3, Profile.BLOB),

	CACTUS (Blocks.CACTUS,      Blocks.CACTUS,           3, 1, 0.6f, 0, Profile.PLATE),
	BAMBOO (Blocks.BAMBOO_BLOCK, Blocks.BAMBOO_BLOCK,   12, 4, 0.7f, 0, Profile.PLATE),

	RED_MUSHROOM (Blocks.MUSHROOM_STEM, Blocks.RED_MUSHROOM_BLOCK,   5, 2, 2.6f, 1, Profile.PLATE),
	ISLAND_RED_MUSHROOM (Blocks.MUSHROOM_STEM, Blocks.RED_MUSHROOM_BLOCK,   6, 3, 3.0f, 2, Profile.PLATE),
	BROWN_MUSHROOM (Blocks.MUSHROOM_STEM, Blocks.BROWN_MUSHROOM_BLOCK, 4, 1, 3.2f, 1, Profile.PLATE),

	JUNGLE_BUSH (Blocks.JUNGLE_LOG,   Blocks.JUNGLE_LEAVES,   1, 0, 2.0f, 2, Profile.BLOB),

	POPLAR_RED (Blocks.POPLAR_LOG,   Blocks.RED_POPLAR_LEAVES,   6, 3, 4.0f, 6, Profile.BLOB),
	POPLAR_ORANGE (Blocks.POPLAR_LOG,   Blocks.ORANGE_POPLAR_LEAVES,   6, 3, 4.0f, 6, Profile.BLOB),
	POPLAR_YELLOW (Blocks.POPLAR_LOG,   Blocks.YELLOW_POPLAR_LEAVES,   6, 3, 4.0f, 6, Profile.BLOB),

	ICE_SPIKE (Blocks.PACKED_ICE, Blocks.PACKED_ICE,  8, 16, 1.5f, 8, Profile.CONE),
	/**
	 * Both icebergs have zero trunk height and variation, so trunkHeightFor gives 0 for any roll
	 * below 1.
	 */
	ICEBERG (Blocks.PACKED_ICE, Blocks.PACKED_ICE,  0, 0, 8.0f, 11, Profile.CONE),
	BLUE_ICEBERG (Blocks.BLUE_ICE,   Blocks.PACKED_ICE,     0, 0, 10.0f, 14, Profile.CONE);

	public enum Profile { BLOB, CONE, PLATE }

	private final BlockState log;
	private final BlockState leaves;
	private final int trunkHeight;
	private final int trunkVariation;
	private final float canopyRadius;
	private final int canopyHeight;
	private final Profile profile;

	TreeSpecies(final Block log, final Block leaves, final int trunkHeight, final int trunkVariation,
	            final float canopyRadius, final int canopyHeight, final Profile profile) {
		// Only default block states are kept, so any block properties are dropped.
		this.log = log.defaultBlockState();
		this.leaves = leaves.defaultBlockState();
		this.trunkHeight = trunkHeight;
		this.trunkVariation = trunkVariation;
		this.canopyRadius = canopyRadius;
		this.canopyHeight = canopyHeight;
		this.profile = profile;
	}

	@Override
	public BlockState log() {
		return this.log;
	}

	@Override
	public BlockState leaves() {
		return this.leaves;
	}

	@Override
	public float canopyRadius() {
		return this.canopyRadius;
	}

	@Override
	public int trunkHeightFor(final float roll) {
		// With roll in [0, 1) the result spans trunkHeight to trunkHeight + trunkVariation. For
		// SPRUCE with roll 0.9, 5 + (int)(0.9 * 4) = 8.
		return this.trunkHeight + (int) (roll * (this.trunkVariation + 1));
	}

	@Override
	public float canopyTopAt(final float radius) {
		return canopyTop(this.profile, radius, this.canopyRadius, this.canopyHeight);
	}

	@Override
	public float canopyBottomAt(final float radius) {
		return canopyBottom(this.profile, radius, this.canopyRadius, this.canopyHeight);
	}

	@Override
	public TreeTemplates.Set captures() {
		return TreeTemplates.of(this);
	}

	static float canopyTop(final Profile profile, final float radius, final float canopyRadius, final int canopyHeight) {
		if (radius > canopyRadius) {
			// -1 marks a distance outside the canopy.
			return -1.0f;
		}
		// t runs from 0 at the trunk to 1 at the canopy edge.
		final float t = radius / canopyRadius;
		return switch (profile) {
			// Falls linearly to zero at the edge. MEGA_SPRUCE at radius 1.6 gives t = 0.5 and
			// height 15 * 0.5 = 7.5.
			case CONE -> canopyHeight * (1.0f - t);
			// Flat top with at least one block, so CACTUS and BAMBOO, with height 0, still get 1.
			case PLATE -> Math.max(1, canopyHeight);
			// Quarter ellipse. OAK at radius 1.2 gives t = 0.5 and height 4 * sqrt(0.75) ≈ 3.46.
			case BLOB -> canopyHeight * (float) Math.sqrt(Math.max(0.0, 1.0 - t * t));
		};
	}

	static float canopyBottom(final Profile profile, final float radius, final float canopyRadius, final int canopyHeight) {
		// Only BLOB canopies reach below their base.
		if (profile != Profile.BLOB) {
			return 0.0f;
		}
		final float t = radius / canopyRadius;
		// Mirrors the blob top at 0.4 of its height. Past the radius the square root clamps to
		// zero, so no range check is needed.
		return -canopyHeight * 0.4f * (float) Math.sqrt(Math.max(0.0, 1.0 - t * t));
	}

	@Override
	public int sinkDepth() {
		return 0;
	}

	@Override
	public boolean floats() {
		// Only ICEBERG and BLUE_ICEBERG report floating.
		return this == ICEBERG || this == BLUE_ICEBERG;
	}
}
