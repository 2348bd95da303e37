package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.dependencyInjection.SingletonInjector;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.wrapperInterfaces.render.AbstractDhRenderApiDefinition;
import com.seibel.distanthorizons.core.wrapperInterfaces.render.objects.IVertexBufferWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mobius.seedrenderer.SeedRenderer;

import org.lwjgl.opengl.GL20;

/**
 * The switch for drawing terrain past what Distant Horizons can generate itself, 10 LOD levels past
 * its own. It decides which levels are used and writes the per-section horizontal scale into DH's
 * terrain shaders.
 */
public final class ExtendedLod {
	/** The deepest level used when the extra levels cannot be had. */
	public static final byte MESH_DETAIL_LEVEL = 9;
	/** The deepest level used with the extra levels. */
	public static final byte MAX_DETAIL_LEVEL = 18;

	/** Distant Horizons' own deepest level. */
	public static final byte DH_MAX_DETAIL_LEVEL = 8;

	/** DH's OpenGL terrain vertex shader and the lines the scale is written against. */
	private static final String TERRAIN_VERTEX_SHADER = "assets/distanthorizons/shaders/terrain/gl/vert.vert";
	private static final String SCALE_UNIFORM = "uSgLodScale";
	private static final String OFFSET_UNIFORM = "uniform vec3 uModelOffset;";
	private static final String WORLD_POS = "vertexWorldPos = vPosition.xyz + uModelOffset;";

	/** The mixins that must all have applied for the extra levels to be used. */
	private static final String[] PIECES = {
			"ExtendedLodTreeMixin", "ExtendedLodMeshMixin", "ExtendedLodShaderMixin",
			"ExtendedLodProgramMixin", "ExtendedLodBufferMixin", "ExtendedLodBindMixin", "ExtendedLodStampMixin"
	};

	private static volatile boolean openGl;

	public static volatile long lastProbedTreeState = Long.MIN_VALUE;

	/**
	 * Starts at DH's own level, so no extra levels are used until refresh is called with chunks
	 * past zero.
	 */
	private static volatile byte maxDetailLevel = DH_MAX_DETAIL_LEVEL;

	/** The extended distance last applied, in chunks. */
	private static volatile int appliedChunks;

	public static byte maxDetailLevel() {
		return maxDetailLevel;
	}

	/** Called with the chunks DH's own limit is being held to: past zero, the extra levels back it, at zero they stop. */
	public static void refresh(final int chunks) {
		appliedChunks = chunks;
		// For example, zero chunks gives 8. Past zero it gives 18 when every piece applied, the
		// shader fits and OpenGL is known, and 9 otherwise.
		final byte wanted = chunks <= 0 ? DH_MAX_DETAIL_LEVEL
				: scales() ? MAX_DETAIL_LEVEL : MESH_DETAIL_LEVEL;
		// Unchanged levels are not logged again.
		if (wanted == maxDetailLevel) return;
		maxDetailLevel = wanted;
		if (wanted == MAX_DETAIL_LEVEL) {
			// 1 << 18 is 262144 blocks per column, 10 levels past 8. The warning below gives 1 <<
			// 9, which is 512.
			SeedRenderer.LOGGER.info("Seed Renderer: drawing terrain down to {} blocks per column,"
					+ " {} levels past Distant Horizons' own", 1 << MAX_DETAIL_LEVEL, MAX_DETAIL_LEVEL - DH_MAX_DETAIL_LEVEL);
		} else if (wanted == MESH_DETAIL_LEVEL) {
			SeedRenderer.LOGGER.warn("Seed Renderer: this Distant Horizons cannot be given the extra LOD levels,"
					+ " so extended distance stops at {} blocks per column and will be slow to fill", 1 << MESH_DETAIL_LEVEL);
		}
	}

	/** The larger of the given level and the deepest extended level. */
	public static byte largestDetailLevel(final byte withoutIt) {
		// Always at least 18, whether or not the extra levels are in use.
		return (byte) Math.max(withoutIt, MAX_DETAIL_LEVEL);
	}

	/**
	 * If any of the pieces did not land, the extended levels are off; so too if the terrain shader
	 * cannot take the scale or DH does not draw with OpenGL.
	 */
	private static boolean scales() {
		for (final String piece : PIECES) {
			// Each mixin is expected to set "seedrenderer.applied.<name>" to "true". The loop
			// stops at the first one that has not.
			if (!"true".equals(System.getProperty("seedrenderer.applied." + piece))) {
				// Only the first missing piece is logged, once.
				if (missingPiece == null) {
					missingPiece = piece;
					SeedRenderer.LOGGER.info("Seed Renderer: the extra LOD levels need {}, which this Distant"
							+ " Horizons build did not take", piece);
				}
				return false;
			}
		}
		if (!shaderCarriesScale()) {
			SeedRenderer.LOGGER.info("Seed Renderer: the extra LOD levels need a terrain shader this can add"
					+ " a scale to, and this Distant Horizons build has moved on from it");
			return false;
		}
		// Checked last, because drawnWithOpenGl may look up DH's renderer.
		return drawnWithOpenGl();
	}

	private static volatile String missingPiece;

	private static volatile Boolean blazeShaderFits;

	/** Whether the Blaze3D build's own terrain shader has the two lines the scale is written against. */
	private static boolean blazeShaderFits() {
		// Read once and remembered. Two threads racing here both read the same file and store the
		// same answer.
		final Boolean known = blazeShaderFits;
		if (known != null) return known;
		boolean fits = false;
		try (final InputStream stream = ExtendedLod.class.getClassLoader()
				.getResourceAsStream("assets/distanthorizons/shaders/terrain/blaze/vert.vsh")) {
			if (stream != null) {
				final String source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
				fits = source.contains("vec3 uModelOffset;")
						&& source.contains("vertexWorldPos = vPosition.xyz + (uModelOffset - uCameraPos);");
			}
		} catch (final IOException | RuntimeException unreadable) {
			fits = false;
		}
		if (!fits) {
			SeedRenderer.LOGGER.info("Seed Renderer: the extra LOD levels need a Blaze3D terrain shader"
					+ " this can add a scale to, and this Distant Horizons build has moved on from it");
		}
		blazeShaderFits = fits;
		return fits;
	}

	/**
	 * Whether Distant Horizons draws with OpenGL, or with Blaze3D and a terrain shader the scale fits.
	 */
	private static boolean drawnWithOpenGl() {
		// Only a true answer is remembered. False is asked again on each call, since the renderer
		// may not be bound yet.
		if (openGl) return true;
		try {
			final AbstractDhRenderApiDefinition renderer =
					SingletonInjector.INSTANCE.get(AbstractDhRenderApiDefinition.class);
			// With no renderer bound, the name is empty and matches neither renderer.
			final String bound = renderer == null ? "" : renderer.getClass().getSimpleName();
			openGl = "GlDhRenderApiDefinition".equals(bound)
					|| ("BlazeDhRenderApiDefinition".equals(bound) && blazeShaderFits());
		} catch (final Exception | LinkageError notBoundYet) {
			openGl = false;
		}
		return openGl;
	}

	private static volatile Boolean shaderCarriesScale;

	/**
	 * Whether DH's OpenGL terrain vertex shader still has the two lines the scale is written into,
	 * read once and remembered.
	 */
	private static boolean shaderCarriesScale() {
		final Boolean known = shaderCarriesScale;
		if (known != null) return known;
		boolean carries = false;
		try (final InputStream in = ExtendedLod.class.getClassLoader().getResourceAsStream(TERRAIN_VERTEX_SHADER)) {
			if (in != null) {
				final String source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				carries = source.contains(OFFSET_UNIFORM) && source.contains(WORLD_POS);
			}
		} catch (final Exception | LinkageError unreadable) {
			carries = false;
		}
		shaderCarriesScale = carries;
		return carries;
	}

	/**
	 * The shader with the scale written into it, or the shader untouched. Both of the build's own
	 * lines are checked as well as the file's name.
	 */
	public static String withScale(final String path, final String source) {
		// Any shader can be passed. Only DH's terrain vertex shader with both lines intact is
		// changed.
		if (!TERRAIN_VERTEX_SHADER.equals(path) || source == null
				|| !source.contains(OFFSET_UNIFORM) || !source.contains(WORLD_POS)) {
			return source;
		}
		// An unset uniform reads 0 in GLSL, so a scale of 0 or less falls back to 1 and leaves
		// geometry as it was.
		return source
				.replace(OFFSET_UNIFORM, OFFSET_UNIFORM + "\nuniform float " + SCALE_UNIFORM + ";")
				.replace(WORLD_POS, "float sgLodScale = (" + SCALE_UNIFORM + " > 0.0) ? " + SCALE_UNIFORM + " : 1.0;\n"
						// Horizontal only: heights are left as they are.
						+ "    vertexWorldPos = vec3(vPosition.xyz) * vec3(sgLodScale, 1.0, sgLodScale) + uModelOffset;");
	}

	private static final Set<String> seenShaders =
			ConcurrentHashMap.newKeySet();
	private static volatile boolean blazeShaderScaled;

	/**
	 * The scale is written into DH's Blaze3D terrain shader by widening the model offset to a vec4
	 * whose w carries it.
	 */
	private static final String BLAZE_VERTEX_SHADER = "distanthorizons:terrain/blaze/vert";
	private static final String BLAZE_BLOCK = "vec3 uModelOffset;";
	private static final String BLAZE_WORLD_POS = "vertexWorldPos = vPosition.xyz + (uModelOffset - uCameraPos);";

	public static String withBlazeScale(final String path, final String source) {
		if (source == null) return null;
		// Logged once per shader, with whether each line the scale is written against was found.
		if (path.contains("distanthorizons") && seenShaders.add(path)) {
			SeedRenderer.LOGGER.info("SeedGen: Distant Horizons shader {} — block {}, world position {}",
					path, source.contains(BLAZE_BLOCK), source.contains(BLAZE_WORLD_POS));
		}
		// Both lines must be present, or the replace calls below would leave a vec4 declared with
		// a vec3 use, or the reverse.
		if (!BLAZE_VERTEX_SHADER.equals(path)
				|| !source.contains(BLAZE_BLOCK) || !source.contains(BLAZE_WORLD_POS)) {
			return source;
		}
		blazeShaderScaled = true;
		SeedRenderer.LOGGER.info("SeedGen: the scale is in Distant Horizons' Blaze3D terrain shader");
		// vec3 -> vec4: .w carries the scale.
		return source
				.replace(BLAZE_BLOCK, "vec4 uModelOffset;")
				.replace(BLAZE_WORLD_POS,
						"float sgLodScale = (uModelOffset.w > 0.0) ? uModelOffset.w : 1.0;\n"
						// Horizontal only, as above.
						+ "    vertexWorldPos = vec3(vPosition.xyz) * vec3(sgLodScale, 1.0, sgLodScale)"
						+ " + (uModelOffset.xyz - uCameraPos);");
	}

	private static final Set<Integer> notedScales =
			ConcurrentHashMap.newKeySet();

	/** Logs the scale each section detail level is first drawn at. */
	public static void noteBlazeScale(final long sectionPos, final float scale) {
		final int detail = DhSectionPos.getDetailLevel(sectionPos);
		// Only the first scale seen for each detail level is logged.
		if (notedScales.add(detail)) {
			SeedRenderer.LOGGER.info("SeedGen: section detail {} drawn at scale {}", detail, scale);
		}
	}

	/** Whether the extended levels are in use. */
	public static boolean extraLevels() {
		return maxDetailLevel == MAX_DETAIL_LEVEL;
	}

	/**
	 * The factor a render source stretches its geometry by horizontally: its data detail is 6 below
	 * the section's level, and each level past the mesh level doubles the stretch.
	 */
	public static float scaleFor(final long sectionPos) {
		// For example, with a minimum of 6, a section at level 18 has data detail 12. That is 3
		// past 9, so the scale is 1 << 3 = 8. Data detail 9 or below gives 1.
		final int dataDetail = DhSectionPos.getDetailLevel(sectionPos) - DhSectionPos.SECTION_MINIMUM_DETAIL_LEVEL;
		return dataDetail > MESH_DETAIL_LEVEL ? 1 << (dataDetail - MESH_DETAIL_LEVEL) : 1f;
	}

	/** The bound terrain program, its scale uniform, and the scale last written to it this pass. */
	private static int programId;
	/**
	 * -1 means the program has no scale uniform, which keeps drawing false.
	 */
	private static int scaleUniform = -1;
	/**
	 * NaN equals nothing, so the first beforeDraw always writes the uniform.
	 */
	private static float appliedScale = Float.NaN;
	private static boolean drawing;

	/** Stamps a section's buffers with the scale they are drawn at. */
	public static void mark(final LodBufferContainer container) {
		if (container == null) return;
		final float scale = scaleFor(container.pos);
		mark(container.vboOpaqueWrappers, scale);
		mark(container.vboTransparentWrappers, scale);
	}

	private static void mark(
			final IVertexBufferWrapper[] buffers,
			final float scale) {
		if (buffers == null) return;
		for (final IVertexBufferWrapper buffer : buffers) {
			// Buffers that are not ScaledLodBuffer are left unstamped.
			if (buffer instanceof final ScaledLodBuffer scaled) scaled.seedgen$setLodScale(scale);
		}
	}

	/**
	 * Called once DH has bound the terrain program for the pass, so the uniform can be written before
	 * the first section is drawn.
	 */
	public static void beginTerrainPass(final int program) {
		openGl = true;
		// Now that OpenGL is known to be drawing, the extra levels may be had where they were not before.
		if (appliedChunks > 0 && maxDetailLevel != MAX_DETAIL_LEVEL) {
			refresh(appliedChunks);
		}
		if (program != programId) {
			programId = program;
			// The uniform is looked up only when the program changes. Program 0 or less is treated
			// as having none.
			scaleUniform = program > 0 ? GL20.glGetUniformLocation(program, SCALE_UNIFORM) : -1;
		}
		// Reset each pass, so the first section drawn writes its scale even when it matches the
		// last pass.
		appliedScale = Float.NaN;
		drawing = scaleUniform >= 0;
	}

	public static void endTerrainPass() {
		drawing = false;
	}

	/** Written only when it changes. */
	public static void beforeDraw(final ScaledLodBuffer buffer) {
		// Outside a pass, or with no uniform found, nothing is written.
		if (!drawing) return;
		final float scale = buffer.seedgen$lodScale();
		if (scale != appliedScale) {
			GL20.glUniform1f(scaleUniform, scale);
			appliedScale = scale;
		}
	}
}
