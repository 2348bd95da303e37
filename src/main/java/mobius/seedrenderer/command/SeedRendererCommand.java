/*
 * Registers the operator-only {@code /seedrenderer} command tree with Brigadier and runs the
 * developer reports from it, on the command source's level and around its block position. The
 * builders withInt and samplesAndRadius each turn a literal into one branch that uses the defaults
 * and nested branches for the optional bounded integer arguments. Every branch ends in report,
 * which sends each line back as a success message. benchmarkChunks times vanilla chunk generation
 * against the sampler's per-column cost, and status gathers summaries. The public sample and
 * radius constants are shared with the start-up validation, which runs the same reports around
 * block 0,0.
 */
package mobius.seedrenderer.command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.dev.GeneratorBenchmark;
import mobius.seedrenderer.dev.IcebergValidation;
import mobius.seedrenderer.dev.SamplerValidation;
import mobius.seedrenderer.dev.StructureValidation;
import mobius.seedrenderer.dev.SurfaceValidation;
import mobius.seedrenderer.dh.QuadTreeTickProbe;
import mobius.seedrenderer.dh.RealTerrain;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * {@code /seedrenderer}: the developer reports, for operators. Each runs on the server thread, where the
 * reports that generate chunks must run, and sends its lines back to whoever asked.
 */
public final class SeedRendererCommand {

    /** Operator level, as for other commands that can stall the server. */
    private static final int PERMISSION = 2;

    /**
     * Default and ceiling for the benchmarkchunks count; Brigadier rejects a count above the
     * ceiling before anything is generated.
     */
    private static final int DEFAULT_CHUNKS = 64;
    private static final int MAX_CHUNKS = 4096;
    /** Blocks between the benchmark's sampled columns. */
    public static final int BENCHMARK_SPACING = 16;
    /** The reports' defaults, shared with the start-up validation. */
    public static final int DEFAULT_SAMPLES = 256;
    /**
     * Default radii for the sampler and surface reports, given in blocks around the caller.
     */
    public static final int SAMPLER_RADIUS = 4096;
    public static final int SURFACE_RADIUS = 256;
    public static final int STRUCTURE_RADIUS = 32;
    public static final int ICEBERG_SEARCH = 2048;
    /**
     * Ceilings Brigadier enforces on the generatorbenchmark columns argument and on the samples
     * argument.
     */
    private static final int MAX_COLUMNS = 1_000_000;
    private static final int MAX_SAMPLES = 1_000_000;
    /** Keeps {@code radius * 2} and the offsets from the player inside the world. */
    private static final int MAX_RADIUS = 30_000_000;
    /**
     * Ceilings for the structurevalidation radius and the icebergvalidation search radius, both of
     * which accept zero.
     */
    private static final int MAX_CHUNK_RADIUS = 1024;
    private static final int MAX_SEARCH = 1_000_000;

    private SeedRendererCommand() {
    }

    /**
     * The requires filter keeps the whole tree from anyone below the permission level. Every
     * branch returns what report returns. status is the only subcommand that takes no arguments.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("seedrenderer")
                .requires(source -> source.hasPermission(PERMISSION))
                .then(withInt("benchmarkchunks", "chunks", 1, MAX_CHUNKS, DEFAULT_CHUNKS,
                        (context, chunks) -> benchmarkChunks(context.getSource(), chunks)))
                .then(withInt("generatorbenchmark", "columns", 1, MAX_COLUMNS, GeneratorBenchmark.DEFAULT_COLUMNS,
                        (context, columns) -> report(context.getSource(), GeneratorBenchmark.run(
                                level(context), columns, BENCHMARK_SPACING, blockX(context), blockZ(context)))))
                .then(samplesAndRadius("samplervalidation", DEFAULT_SAMPLES, SAMPLER_RADIUS, (context, samples, radius) ->
                        SamplerValidation.run(level(context), samples, radius, blockX(context), blockZ(context))))
                .then(samplesAndRadius("surfacevalidation", DEFAULT_SAMPLES, SURFACE_RADIUS, (context, samples, radius) ->
                        SurfaceValidation.run(level(context), samples, radius, blockX(context), blockZ(context))))
                .then(withInt("structurevalidation", "radius", 0, MAX_CHUNK_RADIUS, STRUCTURE_RADIUS,
                        (context, radius) -> report(context.getSource(),
                                StructureValidation.run(level(context), radius))))
                .then(withInt("icebergvalidation", "searchRadius", 0, MAX_SEARCH, ICEBERG_SEARCH,
                        (context, searchRadius) -> report(context.getSource(),
                                IcebergValidation.run(level(context), searchRadius))))
                .then(Commands.literal("status").executes(context -> report(context.getSource(), status()))));
    }

    /**
     * Callback for withInt: it gets the parsed argument, or the fallback when none was typed, and
     * returns the Brigadier result.
     */
    private interface IntCommand {
        int run(CommandContext<CommandSourceStack> context, int value);
    }

    /**
     * Producer for samplesAndRadius: it returns the report's lines, which the builder hands to
     * report.
     */
    private interface TwoIntReport {
        List<String> run(CommandContext<CommandSourceStack> context, int samples, int radius);
    }

    /** {@code name [argument]}, the argument defaulting to {@code fallback}. */
    private static LiteralArgumentBuilder<CommandSourceStack> withInt(String name, String argument, int min, int max,
                                                                      int fallback, IntCommand command) {
        // The bare literal runs with the fallback, and the argument branch runs with the parsed
        // value; for example, benchmarkchunks 5000 fails to parse because the maximum is 4096.
        return Commands.literal(name)
                .executes(context -> command.run(context, fallback))
                .then(Commands.argument(argument, IntegerArgumentType.integer(min, max))
                        .executes(context -> command.run(context, IntegerArgumentType.getInteger(context, argument))));
    }

    /** {@code name [samples] [radius]}. */
    private static LiteralArgumentBuilder<CommandSourceStack> samplesAndRadius(String name, int samples, int radius,
                                                                               TwoIntReport producer) {
        // Reads samples, so it is applied only in the branches where that argument was parsed.
        ToIntFunction<CommandContext<CommandSourceStack>> samplesOf =
                context -> IntegerArgumentType.getInteger(context, "samples");
        // Three forms: no arguments uses both defaults, samples alone keeps the default radius,
        // and samples then radius sets both. Radius is nested under samples, so it cannot be given
        // alone.
        return Commands.literal(name)
                .executes(context -> report(context.getSource(), producer.run(context, samples, radius)))
                .then(Commands.argument("samples", IntegerArgumentType.integer(1, MAX_SAMPLES))
                        .executes(context -> report(context.getSource(),
                                producer.run(context, samplesOf.applyAsInt(context), radius)))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, MAX_RADIUS))
                                .executes(context -> report(context.getSource(), producer.run(context,
                                        samplesOf.applyAsInt(context), IntegerArgumentType.getInteger(context, "radius"))))));
    }

    /**
     * side is the square root of the count rounded up: 64 gives 8, 65 gives 9. The origin passed
     * is the caller's chunk minus half of side, so at block x 100 (chunk 6) with side 8 it is
     * chunk 2.
     */
    private static int benchmarkChunks(CommandSourceStack source, int chunks) {
        ServerLevel level = source.getLevel();
        // Math.floor rounds toward negative infinity, so x -0.5 gives block -1, and -1 >> 4 keeps
        // chunk -1.
        int x = (int) Math.floor(source.getPosition().x());
        int z = (int) Math.floor(source.getPosition().z());
        int side = (int) Math.ceil(Math.sqrt(chunks));
        long nanos = GeneratorBenchmark.timeVanillaChunks(level, chunks, (x >> 4) - side / 2, (z >> 4) - side / 2);
        // A negative time means there is no figure; returning 0 reports the command as failed.
        if (nanos < 0) {
            source.sendFailure(Component.literal(
                    "Vanilla generation gave no figure: no chunk was generated, or a request was refused."));
            return 0;
        }
        double vanillaMs = nanos / 1_000_000.0;
        // A non-positive value means no figure, so the sampler is measured at the caller's column;
        // if that is also non-positive, only the vanilla line is sent.
        double micros = GeneratorBenchmark.lastMicrosPerColumn();
        if (micros <= 0) {
            micros = GeneratorBenchmark.measureSampler(level, x, z);
        }
        String vanilla = String.format("Vanilla: %.3f ms per chunk to TERRAIN, over %d chunks around you"
                + " (chunks already generated come back at once).", vanillaMs, chunks);
        if (micros <= 0) {
            return report(source, List.of(vanilla,
                    "Seed Renderer's sampler cannot read this dimension's generator, so there is nothing to compare."));
        }
        // A chunk has 256 columns, so 2.5 µs per column gives 2.5 * 256 / 1000 = 0.64 ms, and
        // vanilla at 12.8 ms reads as 20.0x.
        double ourMs = micros * 256 / 1000.0;
        return report(source, List.of(vanilla,
                String.format("Seed Renderer: %.3f µs per column, %.3f ms per chunk of 256 columns.", micros, ourMs),
                String.format("Vanilla takes %.1fx as long per chunk.", vanillaMs / ourMs)));
    }

    /** How things stand: real terrain, why SeedGen stood down anywhere, and the quad-tree walks. */
    private static List<String> status() {
        List<String> lines = new ArrayList<>();
        lines.add("Real terrain: " + RealTerrain.summary());
        for (String reason : WorldgenCompat.standDownReasons()) {
            lines.add("Stood down: " + reason);
        }
        lines.add("Quad-tree walks: " + QuadTreeTickProbe.summary());
        return lines;
    }

    /**
     * The result is at least 1, so an empty report still succeeds. The false argument keeps the
     * message from being broadcast to other operators.
     */
    private static int report(CommandSourceStack source, List<String> lines) {
        for (String line : lines) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return Math.max(1, lines.size());
    }

    private static ServerLevel level(CommandContext<CommandSourceStack> context) {
        return context.getSource().getLevel();
    }

    /**
     * Math.floor rather than a cast, so negative positions round down to the block they are in.
     */
    private static int blockX(CommandContext<CommandSourceStack> context) {
        return (int) Math.floor(context.getSource().getPosition().x());
    }

    private static int blockZ(CommandContext<CommandSourceStack> context) {
        return (int) Math.floor(context.getSource().getPosition().z());
    }
}
