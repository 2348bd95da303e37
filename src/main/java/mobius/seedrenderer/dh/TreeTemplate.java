package mobius.seedrenderer.dh;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A tree shape baked into vertical columns of block spans, keyed by the
 * horizontal offset from its anchor. Templates are read from NBT structure
 * data (a palette of block states and a list of positions indexing into it)
 * or built from lists of positions and states.
 */
public final class TreeTemplate {

	private final String name;
	/**
	 * Keyed by pack(dx, dz) of the unrotated offset from the anchor.
	 */
	private final Int2ObjectMap<Column> columns;
	/**
	 * This is the largest offset on either horizontal axis, not a Euclidean distance.
	 */
	private final int maxRadius;
	/**
	 * One past the highest kept block above the anchor.
	 */
	private final int height;

	private TreeTemplate(final String name, final Int2ObjectMap<Column> columns, final int maxRadius, final int height) {
		this.name = name;
		this.columns = columns;
		this.maxRadius = maxRadius;
		this.height = height;
	}

	public String name() {
		return this.name;
	}

	public int maxRadius() {
		return this.maxRadius;
	}

	public int height() {
		return this.height;
	}

	/**
	 * The column at an offset from the anchor, rotated to the placed orientation.
	 *
	 * @return the column, or null when the offset is out of range or holds nothing
	 */
	public Column columnAt(final int rotation, final int offsetX, final int offsetZ) {
		// pack keeps only 16 bits per axis, so an offset outside the short range would alias
		// another one. Such offsets are answered as empty instead.
		if (offsetX < Short.MIN_VALUE || offsetX > Short.MAX_VALUE || offsetZ < Short.MIN_VALUE || offsetZ > Short.MAX_VALUE) {
			return null;
		}
		// The inverse quarter turn maps a placed offset back to template space. Rotation 1 looks
		// up with 3, and rotation -1 looks up with 1.
		final int back = -rotation & 3;
		return this.columns.get(pack(rotateX(offsetX, offsetZ, back), rotateZ(offsetX, offsetZ, back)));
	}

	private static int pack(final int x, final int z) {
		// Each axis keeps its low 16 bits, so negative values survive: pack(-1, 2) is 0xFFFF0002.
		return ((x & 0xFFFF) << 16) | (z & 0xFFFF);
	}

	public static TreeTemplate load(final String name, final InputStream in) throws Exception {
		return load(name, in, Anchor.TRUNK);
	}

	/**
	 * A template from grown blocks, anchored on the centre of its lowest trunk
	 * blocks (or of its lowest layer when it has no trunk).
	 */
	static TreeTemplate grown(final String name, final List<BlockPos> positions, final List<BlockState> states) {
		final Map<BlockState, Integer> index = new HashMap<>();
		final List<BlockState> palette = new ArrayList<>();
		final int count = positions.size();
		final int[] xs = new int[count], ys = new int[count], zs = new int[count], ids = new int[count];
		for (int i = 0; i < count; i++) {
			// States are reduced to their block's default state, so variants of one block share a
			// palette id.
			final BlockState state = states.get(i).getBlock().defaultBlockState();
			Integer id = index.get(state);
			if (id == null) {
				id = palette.size();
				index.put(state, id);
				palette.add(state);
			}
			final BlockPos pos = positions.get(i);
			xs[i] = pos.getX();
			ys[i] = pos.getY();
			zs[i] = pos.getZ();
			ids[i] = id;
		}
		final BlockState[] paletteArray = palette.toArray(new BlockState[0]);
		final int[] pinned = findAnchor(paletteArray, xs, ys, zs, ids, count);
		return bake(name, paletteArray, xs, ys, zs, ids, count, pinned[0], pinned[1], pinned[2]);
	}

	/**
	 * A template from blocks whose positions are already relative to the anchor,
	 * so they are used as given.
	 */
	static TreeTemplate placed(final String name, final List<BlockPos> positions, final List<BlockState> states) {
		final Map<BlockState, Integer> index = new HashMap<>();
		final List<BlockState> palette = new ArrayList<>();
		final int count = positions.size();
		final int[] xs = new int[count], ys = new int[count], zs = new int[count], ids = new int[count];
		for (int i = 0; i < count; i++) {
			final BlockState state = states.get(i).getBlock().defaultBlockState();
			Integer id = index.get(state);
			if (id == null) {
				id = palette.size();
				index.put(state, id);
				palette.add(state);
			}
			final BlockPos pos = positions.get(i);
			xs[i] = pos.getX();
			ys[i] = pos.getY();
			zs[i] = pos.getZ();
			ids[i] = id;
		}
		// With the anchor at the origin, positions become offsets unchanged.
		return bake(name, palette.toArray(new BlockState[0]), xs, ys, zs, ids, count, 0, 0, 0);
	}

	/** Snow and powder snow count as weather rather than part of the tree. */
	private static boolean isWeather(final BlockState state) {
		// Only the path is compared, so snow or powder_snow from any namespace matches.
		final String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
		return id.equals("snow") || id.equals("powder_snow");
	}

	/**
	 * Reads a compressed NBT structure and bakes it around the point the given
	 * anchor picks. Air and out-of-palette entries are skipped.
	 */
	public static TreeTemplate load(final String name, final InputStream in, final Anchor anchor) throws Exception {
		final CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
		final BlockState[] palette = readPalette(root.getListOrEmpty("palette"));

		final ListTag blocks = root.getListOrEmpty("blocks");
		final int count = blocks.size();
		final int[] xs = new int[count], ys = new int[count], zs = new int[count], states = new int[count];
		int solid = 0;
		// Kept entries are packed to the front of the arrays, and only the first solid of them are
		// read afterwards. A missing pos component reads as 0, and a missing state as palette
		// index 0.
		for (int i = 0; i < count; i++) {
			final CompoundTag entry = blocks.getCompoundOrEmpty(i);
			final ListTag pos = entry.getListOrEmpty("pos");
			final int state = entry.getIntOr("state", 0);
			if (state >= palette.length || palette[state].isAir()) {
				continue;
			}
			// with a trunk anchor, weather blocks are left out of the template
			if (anchor == Anchor.TRUNK && isWeather(palette[state])) {
				continue;
			}
			xs[solid] = pos.getIntOr(0, 0);
			ys[solid] = pos.getIntOr(1, 0);
			zs[solid] = pos.getIntOr(2, 0);
			states[solid] = state;
			solid++;
		}

		final int[] pinned = switch (anchor) {
			case TRUNK -> findAnchor(palette, xs, ys, zs, states, solid);
			case FOOTPRINT -> findFootprint(xs, ys, zs, solid);
			case WATERLINE -> findWaterline(xs, ys, zs, solid);
		};
		return bake(name, palette, xs, ys, zs, states, solid, pinned[0], pinned[1], pinned[2]);
	}

	/** The states of a {@code palette} list, in order. */
	static BlockState[] readPalette(final ListTag palette) {
		final BlockState[] states = new BlockState[palette.size()];
		for (int i = 0; i < states.length; i++) {
			// Order is preserved because block entries refer to palette indices.
			states[i] = BlockStates.parse(palette.getCompoundOrEmpty(i));
		}
		return states;
	}

	/**
	 * How a loaded structure picks its anchor: the lowest trunk blocks, the
	 * centre of its footprint at its lowest level, or the centre of its
	 * footprint a third of the way up its height.
	 */
	public enum Anchor { TRUNK, FOOTPRINT, WATERLINE }

	/**
	 * One vertical run of a column.
	 *
	 * @param bottom the lowest block of the run, measured from the anchor height
	 * @param top    one past the highest block of the run
	 */
	public record Span(int bottom, int top, BlockState state) {}

	/** The spans of a template at one offset from the anchor. */
	public record Column(Span[] spans, int top) {
		static final Column EMPTY = new Column(new Span[0], 0);
	}

	/** Reads the {@code palette} list of an NBT structure into states. */
	static final class BlockStates {
		private BlockStates() {}

		static BlockState parse(final CompoundTag entry) {
			// Name falls back to id, then to air.
			final String name = entry.getStringOr("Name", entry.getStringOr("id", "minecraft:air"));
			try {
				final Identifier id = Identifier.parse(name);
				final Block block = BuiltInRegistries.BLOCK.getValue(id);
				return block == null ? Blocks.AIR.defaultBlockState() : block.defaultBlockState();
			} catch (final RuntimeException malformed) {
				SeedRenderer.LOGGER.warn("Seed Renderer could not read block {} from a tree template", name);
				return Blocks.AIR.defaultBlockState();
			}
		}

		/** Trunk blocks are recognised by their registry path. */
		static boolean isTrunk(final BlockState state) {
			final String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
			// Matching is by path suffix, so logs, stems, wood and hyphae from any namespace
			// count, plus the two mangrove root blocks.
			return id.endsWith("_log") || id.endsWith("_stem") || id.endsWith("_wood")
				|| id.endsWith("_hyphae") || id.equals("mangrove_roots") || id.equals("muddy_mangrove_roots");
		}
	}

	private static int[] findAnchor(final BlockState[] palette, final int[] xs, final int[] ys, final int[] zs,
	                                final int[] states, final int count) {
		int lowestLog = Integer.MAX_VALUE;
		// long sums keep many coordinate additions from overflowing int.
		long sumX = 0, sumZ = 0;
		int logs = 0;
		for (int i = 0; i < count; i++) {
			// A lower trunk block restarts the sums, so only the lowest trunk layer is averaged.
			if (BlockStates.isTrunk(palette[states[i]])) {
				if (ys[i] < lowestLog) {
					lowestLog = ys[i];
					sumX = xs[i];
					sumZ = zs[i];
					logs = 1;
				} else if (ys[i] == lowestLog) {
					sumX += xs[i];
					sumZ += zs[i];
					logs++;
				}
			}
		}
		if (logs > 0) {
			// Rounds half up. A 2x2 trunk at x 0 and 1 sums to 2 over 4 blocks, and 0.5 rounds to
			// 1.
			return new int[] {Math.round((float) sumX / logs), Math.round((float) sumZ / logs), lowestLog};
		}
		// no trunk block: anchor on the centre of the lowest layer
		int lowest = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			lowest = Math.min(lowest, ys[i]);
		}
		long midX = 0, midZ = 0;
		int onFloor = 0;
		for (int i = 0; i < count; i++) {
			if (ys[i] == lowest) {
				midX += xs[i];
				midZ += zs[i];
				onFloor++;
			}
		}
		// This avoids dividing by zero when count is 0. The anchor is then (0, 0,
		// Integer.MAX_VALUE), and bake yields an empty template.
		onFloor = Math.max(1, onFloor);
		// Integer division here truncates toward zero, unlike the rounding used for trunks.
		return new int[] {(int) (midX / onFloor), (int) (midZ / onFloor), lowest};
	}

	/** The centre of the bounding box, at its lowest level. */
	private static int[] findFootprint(final int[] xs, final int[] ys, final int[] zs, final int count) {
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE, minY = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
			minZ = Math.min(minZ, zs[i]);
			maxZ = Math.max(maxZ, zs[i]);
			minY = Math.min(minY, ys[i]);
		}
		// Halves truncate toward zero: x from -3 to 0 gives -1.
		return new int[] {(minX + maxX) / 2, (minZ + maxZ) / 2, minY};
	}

	/** Fraction of the height, from the bottom, at which the waterline anchor sits. */
	private static final double WATERLINE_FRACTION = 1.0 / 3.0;

	/** The centre of the bounding box, at the waterline fraction of its height. */
	private static int[] findWaterline(final int[] xs, final int[] ys, final int[] zs, final int count) {
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < count; i++) {
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
			minZ = Math.min(minZ, zs[i]);
			maxZ = Math.max(maxZ, zs[i]);
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		// For y from 0 to 10 this gives 0 + round(3.33) = 3. bake drops every block below this
		// level, so the lower third of the structure is not kept.
		final int waterline = minY + (int) Math.round((maxY - minY) * WATERLINE_FRACTION);
		return new int[] {(minX + maxX) / 2, (minZ + maxZ) / 2, waterline};
	}

	private static TreeTemplate bake(final String name, final BlockState[] palette, final int[] xs, final int[] ys,
	                                 final int[] zs, final int[] states, final int count, final int anchorX, final int anchorZ, final int baseY) {
		final Int2ObjectMap<List<int[]>> stacks = new Int2ObjectOpenHashMap<>();
		int maxRadius = 0, height = 0;
		for (int i = 0; i < count; i++) {
			final int dx = xs[i] - anchorX, dz = zs[i] - anchorZ, dy = ys[i] - baseY;
			if (dy < 0) {
				continue; // blocks below the anchor height are dropped
			}
			// Each entry is {dy, palette index}; blocks at the same offset collect into one stack.
			stacks.computeIfAbsent(pack(dx, dz), k -> new ArrayList<>()).add(new int[] {dy, states[i]});
			maxRadius = Math.max(maxRadius, Math.max(Math.abs(dx), Math.abs(dz)));
			height = Math.max(height, dy + 1);
		}

		final Int2ObjectMap<Column> columns = new Int2ObjectOpenHashMap<>(stacks.size());
		stacks.forEach((key, stack) -> columns.put(key, toColumn(stack, palette)));
		return new TreeTemplate(name, columns, maxRadius, height);
	}

	private static Column toColumn(final List<int[]> stack, final BlockState[] palette) {
		// Sorted by dy so runs merge in one pass. A stack is never empty, since it is created by
		// an add.
		stack.sort((a, b) -> Integer.compare(a[0], b[0]));
		final List<Span> spans = new ArrayList<>();
		int runBottom = stack.get(0)[0], runState = stack.get(0)[1], previous = runBottom;
		for (int i = 1; i < stack.size(); i++) {
			final int y = stack.get(i)[0], state = stack.get(i)[1];
			final boolean contiguous = y == previous + 1;
			// A gap or a state change ends the run. For example, logs at 0 to 2 and leaves at 3
			// and 5 give [0,3) log, [3,4) leaves and [5,6) leaves, with top 6.
			if (!contiguous || state != runState) {
				spans.add(new Span(runBottom, previous + 1, palette[runState]));
				runBottom = y;
				runState = state;
			}
			previous = y;
		}
		spans.add(new Span(runBottom, previous + 1, palette[runState]));
		// The column top is one past its highest block.
		return new Column(spans.toArray(new Span[0]), previous + 1);
	}

	// quarter turns about the anchor
	private static int rotateX(final int dx, final int dz, final int rotation) {
		// Rotation 1 maps (dx, dz) to (-dz, dx), so (2, 1) becomes (-1, 2). The & 3 wraps negative
		// and larger rotations.
		return switch (rotation & 3) {
			case 1 -> -dz;
			case 2 -> -dx;
			case 3 -> dz;
			default -> dx;
		};
	}

	private static int rotateZ(final int dx, final int dz, final int rotation) {
		return switch (rotation & 3) {
			case 1 -> dx;
			case 2 -> -dz;
			case 3 -> -dx;
			default -> dz;
		};
	}
}
