package mobius.seedrenderer.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Job 15: the start's example in JVMs of their own, since the side, inert and the switches are read as the mixins load. */
class MixinPluginTest {
    static final String TREE = "com/seibel/distanthorizons/core/render/QuadTree/LodQuadTree";

    /** Runs standin.Start with the agent, flags, and a directory first on the class path; exit code and output. */
    static String[] runStart(Path first, String... flags) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(List.of(flags));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-javaagent")).forEach(command::add);
        command.addAll(List.of("-cp", first + File.pathSeparator + System.getProperty("java.class.path"), "standin.Start", "3", "0", "0"));
        Process start = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(start.waitFor()), out};
    }

    static String applied(String out) {
        return out.lines().filter(l -> l.startsWith("Mixins applied")).findFirst().orElseThrow(() -> new AssertionError(out));
    }

    /** A DH build whose tree caps its detail at 15 instead of 14: the same class with that one constant changed. */
    static Path otherBuild(Path dir) throws Exception {
        ClassNode tree = new ClassNode();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(TREE + ".class")) {
            new ClassReader(in).accept(tree, 0);
        }
        MethodNode method = tree.methods.stream().filter(m -> m.name.equals("calcDetailLevelFromDistance")).findFirst().orElseThrow();
        method.instructions.forEach(insn -> {
            if (insn instanceof IntInsnNode push && push.getOpcode() == Opcodes.BIPUSH && push.operand == 14) push.operand = 15;
        });
        ClassWriter writer = new ClassWriter(0);
        tree.accept(writer);
        Path file = dir.resolve(TREE + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, writer.toByteArray());
        return dir;
    }

    @Test
    void serverSideSwitchesAndAnotherBuild(@TempDir Path dir) throws Exception {
        String[] run = runStart(otherBuild(dir), "-Dfabric.side=server", "-Dseedrenderer.queueProbe=true");
        assertEquals("0", run[0], run[1]);
        assertTrue(run[1].contains("leaving out ExtendedLodTreeMixin for this Distant Horizons build: LodQuadTree.calcDetailLevelFromDistance"
                + " does not use the constant 14 in this build"), run[1]);
        assertTrue(run[1].contains("leaving out StandInTerrainMixin: a dedicated server keeps Distant Horizons' own rule"), run[1]);
        String applied = applied(run[1]);
        assertTrue(applied.contains("WorldGenerationQueueMixin") && applied.contains("ExtendedLodMeshMixin") && applied.contains("LodQuadTreeAccessor"), applied);
        for (String left : List.of("ExtendedLodTreeMixin", "StandInTerrainMixin", "RenderSectionProbeMixin", "ExtendedLodBlazeShaderMixin"))
            assertFalse(applied.contains(left + ",") || applied.endsWith(left), left + " in " + applied);
    }

    @Test
    void inertLeavesAllOut(@TempDir Path dir) throws Exception {
        String[] run = runStart(dir, "-Dseedrenderer.inert=true");
        assertEquals("0", run[0], run[1]);
        assertEquals("Mixins applied (0): none", applied(run[1]));
    }
}
