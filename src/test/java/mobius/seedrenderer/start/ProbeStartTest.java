package mobius.seedrenderer.start;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Job 19: the start with each developer switch logs its probe's figures; the switches are read at class load, so each runs in a JVM of its own. */
class ProbeStartTest {
    static String start(String flag) throws Exception {
        // Seed 12345 at 0,0, with an empty extra class path entry; the run must exit with 0.
        String[] run = Lods.runStart(flag, "", "12345", "0", "0");
        assertTrue(run[0].equals("0"), run[1]);
        return run[1];
    }

    static double figure(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), regex + " in " + out);
        // The comma is turned into a point because figures may print with a locale's decimal
        // comma.
        return Double.parseDouble(m.group(1).replace(',', '.'));
    }

    /** Spelled "1", the switch weaves the probe mixins and the probe records: every stage timed, quads counted. */
    @Test
    void renderProbeReportsEveryStage() throws Exception {
        String out = start("-Dseedrenderer.renderProbe=1");
        // Each probe mixin must be named in the mixin log.
        for (String mixin : List.of("QuadBuildProbeMixin", "QuadCountProbeMixin", "QuadMergeProbeMixin", "RenderSectionProbeMixin"))
            assertTrue(out.matches("(?s).*Mixins applied.*" + mixin + ".*"), mixin);
        for (String stage : List.of("fetch", "build", "merge", "serialize", "upload", "adj", "query", "decode", "transform", "load"))
            assertTrue(figure(out, "\\[renderprobe\\] 250 sections .*\\| " + stage + " [\\d.,]+% ([\\d.,]+)ms") > 0, stage);
        assertTrue(figure(out, "\\[renderprobe\\] quads: (\\d+) mean") > 0);
        // At least one load call per section.
        assertTrue(figure(out, "\\[renderprobe\\] section loads: (\\d+) calls") >= 250);
    }

    /**
     * The generation queues are bound: the [dhstats] line shows their depths, not "unbound"; no render probe is woven.
     * The line comes every 250 sections; the count it prints is read again after, so other generating threads may add to it.
     */
    @Test
    void queueProbeShowsDepths() throws Exception {
        String out = start("-Dseedrenderer.queueProbe=true");
        // Some generation must be in progress when the line prints.
        assertTrue(figure(out, "\\[dhstats\\] \\d+ sections.* waiting=\\d+ inProgress=(\\d+)") > 0, out);
        // The queue switch alone weaves no render probe and prints no render figures.
        assertFalse(out.contains("[renderprobe]") || out.contains("QuadCountProbeMixin"), out);
    }

    @Test
    void extlodProbeLogsTheTree() throws Exception {
        String out = start("-Dseedrenderer.extlodProbe=true");
        assertTrue(figure(out, "\\[extlod\\] tree diameter (\\d+) blocks, root section detail 13") > 0, out);
    }
}
