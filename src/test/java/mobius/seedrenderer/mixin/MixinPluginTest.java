/*
 * Runs the start's example in separate JVMs under system switches and reads the child's output to
 * see which mixins the plugin applied and what it logged. One run is server side and puts first on
 * its class path a copy of Distant Horizons' LodQuadTree rewritten with ASM so its detail constant
 * is 15 instead of 14; the tree mixin must then be left out with a reason naming that constant.
 * The other run is inert and expects no mixins at all and no generator bound in any of the three
 * dimensions.
 */
package mobius.seedrenderer.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mobius.seedrenderer.start.Lods;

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
    /**
     * An internal name with slashes, so it serves both as the resource path to read and as the
     * file path to write under the temporary class path root.
     */
    static final String TREE = "com/seibel/distanthorizons/core/render/QuadTree/LodQuadTree";

    /**
     * Takes the first line starting with "Mixins applied"; if there is none, it throws an
     * AssertionError carrying the whole output, so the failure shows the child's log.
     */
    static String applied(String out) {
        return out.lines().filter(l -> l.startsWith("Mixins applied")).findFirst().orElseThrow(() -> new AssertionError(out));
    }

    /** A DH build whose tree caps its detail at 15 instead of 14: the same class with that one constant changed. */
    static Path otherBuild(Path dir) throws Exception {
        ClassNode tree = new ClassNode();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(TREE + ".class")) {
            new ClassReader(in).accept(tree, 0);
        }
        // Fails with NoSuchElementException if the class has no method by that name.
        MethodNode method = tree.methods.stream().filter(m -> m.name.equals("calcDetailLevelFromDistance")).findFirst().orElseThrow();
        method.instructions.forEach(insn -> {
            // Only BIPUSH pushes of 14 become 15; a 14 loaded by SIPUSH or LDC would stay. 15
            // still fits BIPUSH's signed byte operand.
            if (insn instanceof IntInsnNode push && push.getOpcode() == Opcodes.BIPUSH && push.operand == 14) push.operand = 15;
        });
        // Flags 0 recompute neither frames nor maximum stack; changing one byte operand leaves
        // both as read, so the copied values stay valid.
        ClassWriter writer = new ClassWriter(0);
        tree.accept(writer);
        // Written at the package path under dir, so dir itself can be given as a class path entry.
        Path file = dir.resolve(TREE + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, writer.toByteArray());
        return dir;
    }

    @Test
    void serverSideSwitchesAndAnotherBuild(@TempDir Path dir) throws Exception {
        // run[0] is the exit code and run[1] the captured output, which the assertions show when
        // they fail.
        String[] run = Lods.runJava(List.of("-Dfabric.side=server", "-Dseedrenderer.queueProbe=true"), otherBuild(dir).toString(), "standin.Start", "3", "0", "0");
        assertEquals("0", run[0], run[1]);
        assertTrue(run[1].contains("leaving out ExtendedLodTreeMixin for this Distant Horizons build: LodQuadTree.calcDetailLevelFromDistance"
                + " does not use the constant 14 in this build"), run[1]);
        assertTrue(run[1].contains("leaving out StandInTerrainMixin: a dedicated server keeps Distant Horizons' own rule"), run[1]);
        assertTrue(run[1].contains("players with Distant Horizons receive these LODs through its server generation"), run[1]);
        String applied = applied(run[1]);
        assertTrue(applied.contains("WorldGenerationQueueMixin") && applied.contains("ExtendedLodMeshMixin") && applied.contains("LodQuadTreeAccessor"), applied);
        // Each name must appear neither as an entry followed by a comma nor as the list's last
        // entry.
        for (String left : List.of("ExtendedLodTreeMixin", "StandInTerrainMixin", "RenderSectionProbeMixin", "ExtendedLodBlazeShaderMixin"))
            assertFalse(applied.contains(left + ",") || applied.endsWith(left), left + " in " + applied);
    }

    /** Jobs 15 and 5: inert, every mixin is left out, no generator is bound, and the joining player is told. */
    @Test
    void inertLeavesAllOut() throws Exception {
        String[] run = Lods.runStart("-Dseedrenderer.inert=true", "", "5", "0", "0");
        assertEquals("0", run[0], run[1]);
        // The whole line must match, count included.
        assertEquals("Mixins applied (0): none", applied(run[1]));
        assertTrue(run[1].contains("told on joining: [SeedGen stood down: Off. Turning it on applies to the next world you load.]"), run[1]);
        // Each of the three vanilla dimensions must report no generator and 0 sections.
        for (String dimension : List.of("overworld", "the_nether", "the_end")) {
            assertTrue(run[1].contains("== minecraft:" + dimension + ": no generator bound, 0 sections"), run[1]);
        }
    }
}
