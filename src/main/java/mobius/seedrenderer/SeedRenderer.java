package mobius.seedrenderer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mobius.seedrenderer.command.SeedRendererCommand;
import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.dev.GeneratorBenchmark;
import mobius.seedrenderer.dev.IcebergValidation;
import mobius.seedrenderer.dev.SamplerValidation;
import mobius.seedrenderer.dev.StructureValidation;
import mobius.seedrenderer.dev.SurfaceValidation;
import mobius.seedrenderer.dh.ExtendedRenderDistance;
import mobius.seedrenderer.dh.SeedWorldGenBinding;
import mobius.seedrenderer.platform.Services;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The loader neutral entry: the shared logger, start-up, the greeting and the start-up validation. */
public final class SeedRenderer {

    public static final Logger LOGGER = LoggerFactory.getLogger("SeedRenderer");

    /** {@code true} when the {@code seedrenderer.validate} system property is set to true. */
    private static final boolean VALIDATE = Boolean.getBoolean("seedrenderer.validate");

    private SeedRenderer() {
    }

    /** Runs once the loader has installed its platform. */
    public static void init() {
        // Services.platform() throws IllegalStateException until the loader has installed its
        // platform, so this must not run earlier.
        LOGGER.info("Seed Renderer starting on {}", Services.platform().name());
        if (Services.distantHorizonsPresent()) {
            SeedWorldGenBinding.register();
        } else {
            LOGGER.info("Distant Horizons is not installed; Seed Renderer has nothing to feed");
        }
    }

    /** Tells a joining player why SeedGen stood down, and any distance warning. */
    public static void greet(final ServerPlayer player) {
        final List<String> lines = new ArrayList<>();
        for (final String reason : WorldgenCompat.standDownReasons()) {
            lines.add("SeedGen stood down: " + reason);
        }
        // The note is asked for only when Distant Horizons is present; a null note adds no line.
        final String note = Services.distantHorizonsPresent() ? ExtendedRenderDistance.steepFalloffNote() : null;
        if (note != null) {
            lines.add(note);
        }
        // With no reasons and no note, the player is sent nothing.
        for (final String line : lines) {
            player.sendSystemMessage(Component.literal(line));
        }
    }

    /** Whether the start-up validation was asked for. */
    public static boolean validationRequested() {
        return VALIDATE;
    }

    /** Runs every report producer on {@code overworld}, logs each line, then runs {@code halt}. */
    public static void runValidation(final ServerLevel overworld, final Runnable halt) {
        // Reports are built in this order and logged together afterwards. Every producer is
        // centred on block column 0, 0 rather than on a player.
        final List<String> report = new ArrayList<>();
        report.addAll(SamplerValidation.run(overworld, SeedRendererCommand.DEFAULT_SAMPLES,
                SeedRendererCommand.SAMPLER_RADIUS, 0, 0));
        report.addAll(SurfaceValidation.run(overworld, SeedRendererCommand.DEFAULT_SAMPLES,
                SeedRendererCommand.SURFACE_RADIUS, 0, 0));
        report.addAll(StructureValidation.run(overworld, SeedRendererCommand.STRUCTURE_RADIUS));
        report.addAll(IcebergValidation.run(overworld, SeedRendererCommand.ICEBERG_SEARCH));
        report.addAll(GeneratorBenchmark.run(overworld, GeneratorBenchmark.DEFAULT_COLUMNS,
                SeedRendererCommand.BENCHMARK_SPACING, 0, 0));
        for (final String line : report) {
            LOGGER.info("[validate] {}", line);
        }
        // Runs only after every line is logged. If a producer throws, halt is not reached.
        halt.run();
    }
}
