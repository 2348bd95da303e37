package mobius.seedrenderer.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.platform.Services;

/**
 * SeedGen's own settings, kept in their own plain JSON file.
 */
public final class SeedGenConfig {

    /**
     * These three feature switches are also bundled by settings(); fillGaps sets structures back
     * to true for any file saved against an older DEFAULTS_NOW.
     */
    public boolean structures = true;
    public boolean trees = true;
    public boolean waterFeatures = true;

    /**
     * How the distant terrain around you is shown. Older files may still name
     * {@code FAST} or {@code FASTEST}; both read as {@code SMOOTH}.
     */
    public enum DistantTerrain {
        AUTO,
        @SerializedName(
            value = "SMOOTH",
            alternate = {"FAST", "FASTEST"})
        SMOOTH,
        FULL
    }

    /**
     * Holds the three feature switches as they were when settings() was called; later edits to the
     * config do not reach a Settings already handed out.
     */
    public record Settings(boolean structures, boolean trees, boolean waterFeatures) {}

    public DistantTerrain distantTerrain = DistantTerrain.AUTO;

    /**
     * How many chunks out to show terrain. {@code 0} means off; anything up to
     * {@link #DH_MAX_RENDER_DISTANCE} also reads as off.
     */
    public int extendedDistanceChunks = 0;

    /**
     * Whether to draw terrain past Distant Horizons' own limit of 4096 chunks.
     *
     * <p>Read it through {@link #extendedDistance()} rather than directly: that
     * also honours {@link #enabled}.
     */
    public boolean extendedDistance = false;

    /**
     * The {@link #DEFAULTS_NOW} a file was last saved against.
     */
    public int defaultsFrom = DEFAULTS_NOW;

    /**
     * Static, so Gson neither writes nor reads it. Raise it when a default should be pushed onto
     * existing files: fillGaps resets those settings for any file whose defaultsFrom is lower, and
     * a file without the key counts as 0.
     */
    private static final int DEFAULTS_NOW = 8;

    /** Chunks out to draw real terrain around the player. */
    public int realTerrainRadiusChunks = 64;

    public boolean enabled = true;

    /** Whether a server shares its seed with clients. */
    public boolean shareSeedWithClients = true;

    /** Draw a server's distant terrain here instead of downloading it. */
    public boolean serverGeneration = true;
    /** Generate the chunks actually around the player. Expensive, rarely needed. Off by default. */
    public boolean realTerrain = false;

    /** The top of the real-terrain radius, in chunks. */
    public static final int REAL_TERRAIN_MAX = 512;

    public Throughput throughput = Throughput.AGGRESSIVE;

    /**
     * How hard to push Distant Horizons' internal limits.
     */
    public enum Throughput {
        /**
         * Arguments run in constructor order: queueScale, inFlightScale, renderBudgetScale,
         * renderPriority.
         */
        CONSERVATIVE(1, 1, 2, 1),

        BALANCED(1, 2, 4, 4),

        AGGRESSIVE(4, 4, 8, 8);

        public final int queueScale;
        public final int inFlightScale;
        public final int renderBudgetScale;
        public final int renderPriority;

        Throughput(int queueScale, int inFlightScale, int renderBudgetScale, int renderPriority) {
            this.queueScale = queueScale;
            this.inFlightScale = inFlightScale;
            this.renderBudgetScale = renderBudgetScale;
            this.renderPriority = renderPriority;
        }
    }

    /** Distant Horizons' own limit of 4096 chunks, at or below which the extended distance reads as off. */
    public static final int DH_MAX_RENDER_DISTANCE = 4096;

    /**
     * How far {@link #extendedDistance} will go, in chunks.
     */
    public static final int EXTENDED_DISTANCE_MAX = 1 << 21;

    /**
     * Resolved when the class is first loaded, so Services.platform() must already answer by then.
     */
    private static final Path FILE = Services.platform().configDir().resolve("seedgen.json");

    /**
     * Gson skips static fields and by default leaves null fields out of the file, so a null enum
     * is simply absent on the next read.
     */
    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();
    /**
     * Volatile so a thread that sees a non-null instance in get() also sees its fields fully
     * loaded.
     */
    private static volatile SeedGenConfig instance;

    /**
     * Loads at most once per run; calling load() directly bypasses this and returns a separate
     * object.
     */
    public static SeedGenConfig get() {
        SeedGenConfig local = instance;
        if (local == null) {
            synchronized (SeedGenConfig.class) {
                local = instance;
                if (local == null) {
                    instance = local = load();
                }
            }
        }
        return local;
    }

    public Settings settings() {
        return new Settings(this.structures, this.trees, this.waterFeatures);
    }

    /**
     * Clamped at every read to {@code 0..REAL_TERRAIN_MAX}; {@code 0} is off.
     */
    public int realTerrainRadius() {
        // For example, -5 reads as 0 and 1000 reads as 512.
        return Math.max(0, Math.min(this.realTerrainRadiusChunks, REAL_TERRAIN_MAX));
    }

    /**
     * The distance as written, capped at {@link #EXTENDED_DISTANCE_MAX}, or
     * {@code 0} when it does not go past Distant Horizons' own limit.
     */
    public int extendedDistanceTyped() {
        // For example, 4096 gives 0, 4097 gives 4097, and 3,000,000 gives 2,097,152 (1 << 21).
        return this.extendedDistanceChunks > DH_MAX_RENDER_DISTANCE
                ? Math.min(this.extendedDistanceChunks, EXTENDED_DISTANCE_MAX)
                : 0;
    }

    /**
     * The distance the renderer is actually given, or {@code 0} where SeedGen or
     * the switch is off.
     */
    public int extendedDistance() {
        return this.enabled && this.extendedDistance ? extendedDistanceTyped() : 0;
    }

    public static SeedGenConfig load() {
        // A missing file is written out with defaults straight away; if that write fails, it is
        // only logged.
        if (!Files.exists(FILE)) {
            SeedGenConfig fresh = new SeedGenConfig();
            fresh.save();
            return fresh;
        }
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // Gson builds the object through the no-argument constructor, so keys absent from the
            // file keep their field defaults. An empty file parses to JsonNull, which comes back
            // as null.
            SeedGenConfig loaded = GSON.fromJson(parsed, SeedGenConfig.class);
            if (loaded == null) {
                return new SeedGenConfig();
            }
            // Which keys the file actually had, so that older files can be brought up to date.
            boolean hadSwitch = parsed.isJsonObject() && parsed.getAsJsonObject().has("extendedDistance");
            boolean hadMark =
                    parsed.isJsonObject() && parsed.getAsJsonObject().has("defaultsFrom");
            // A file without the marker is treated as written against 0, so every default upgrade
            // applies to it.
            loaded.fillGaps(hadSwitch, hadMark ? loaded.defaultsFrom : 0);
            // Only a file with no marker is rewritten here; otherwise the updated defaultsFrom
            // reaches disk on the next save().
            if (!hadMark) {
                // Write the updated file back so the marker is there next time.
                loaded.save();
            }
            return loaded;
        } catch (IOException | RuntimeException unreadable) {
            SeedRenderer.LOGGER.warn("Could not read {}, falling back to defaults", FILE, unreadable);
            return new SeedGenConfig();
        }
    }

    /**
     * Fills in what a file written by an older version lacks and brings its
     * defaults up to {@link #DEFAULTS_NOW}.
     */
    private void fillGaps(boolean hadExtendedDistanceSwitch, int writtenAgainst) {
        // Gson leaves an enum field null when the file holds null or a name it does not recognise.
        if (this.distantTerrain == null) {
            this.distantTerrain = DistantTerrain.AUTO;
        }
        if (this.throughput == null) {
            this.throughput = Throughput.AGGRESSIVE;
        }
        // A file from before the switch: the switch follows whether a distance was typed.
        if (!hadExtendedDistanceSwitch) {
            // The switch comes on only when the typed distance is above 4096 chunks.
            this.extendedDistance = extendedDistanceTyped() > 0;
        }
        // This overrides a user's earlier choice to turn structures off.
        if (writtenAgainst < DEFAULTS_NOW) {
            this.structures = true;
            SeedRenderer.LOGGER.info(
                    "SeedGen has turned structures on, which is the default since 0.8.0. "
                            + "Turn them off in the settings if you would rather not have them.");
        }
        this.defaultsFrom = DEFAULTS_NOW;
    }

    public void save() {
        try {
            Files.createDirectories(FILE.getParent());
            // Opening the writer truncates the existing file before anything is written.
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException | RuntimeException unwritable) {
            // A failed save is logged, not thrown.
            SeedRenderer.LOGGER.warn("Could not write {}", FILE, unwritable);
        }
    }

    /** The settings on one line. */
    public String summary() {
        // Reports the effective values from extendedDistance() and realTerrainRadius(), not the
        // raw fields.
        return "enabled=" + this.enabled
                + " structures=" + this.structures
                + " trees=" + this.trees
                + " waterFeatures=" + this.waterFeatures
                + " distantTerrain=" + this.distantTerrain
                + " extendedDistance=" + extendedDistance()
                + " realTerrain=" + this.realTerrain
                + "/" + realTerrainRadius()
                + " shareSeed=" + this.shareSeedWithClients
                + " serverGeneration=" + this.serverGeneration
                + " throughput=" + this.throughput;
    }
}
