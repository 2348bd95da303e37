package mobius.seedrenderer.mixin.dh;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mobius.seedrenderer.compat.DhMixinCompatibility;
import mobius.seedrenderer.platform.Services;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/**
 * Leaves out SeedGen's own adjustments to Distant Horizons' files, when this copy of Distant Horizons cannot accept them.
 */
public class DhMixinPlugin implements IMixinConfigPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger("SeedRenderer");

    /**
     * Which of our own adjustments need which of our other ones in order to work properly. If one is left out, the ones tied to it must be left out as well.
     */
    static final Map<String, List<String>> REQUIRES = Map.ofEntries(Map.entry("FullDataSourceV2RepoMixin", List.of("RepoWriteInvalidationMixin")),

            Map.entry("RepoWriteInvalidationMixin", List.of("FullDataSourceV2RepoMixin")), Map.entry("SqliteTuningMixin", List.of("RepoWriteInvalidationMixin")),

            Map.entry("ReloadCoalesceMixin", List.of("LodQuadTreeAccessor", "FullDataSourceV2RepoMixin")),
            Map.entry("SchedulerPriorityMixin", List.of("ExecutorNameAccessor")),

            Map.entry("GpuSideQuadMixin", List.of("SkipCpuSideQuadMixin", "LodQuadBuilderAccessor")),
            Map.entry("SkipCpuSideQuadMixin", List.of("GpuSideQuadMixin")),
            Map.entry("GpuTrialCaptureMixin", List.of("LodQuadBuilderAccessor")),
            Map.entry("QuadCountProbeMixin", List.of("LodQuadBuilderAccessor")));

    /**
     * The developer switches, and the adjustments each one brings in. None of these do anything until they are turned on.
     */
    static final Map<String, List<String>> SWITCHES = Map.of(
            "renderProbe", List.of("AdjacencyDecodeProbeMixin", "FetchSplitProbeMixin",
                    "QuadBuildProbeMixin", "QuadCountProbeMixin", "QuadMergeProbeMixin", "RenderSectionProbeMixin", "SectionLoadProbeMixin",
                    "TransformProbeMixin", "LodQuadBuilderAccessor"),
            "gpuRender", List.of("GpuSideQuadMixin", "SkipCpuSideQuadMixin", "LodQuadBuilderAccessor"),
            "gpuTrial", List.of("GpuTrialCaptureMixin", "LodQuadBuilderAccessor"),
            "queueProbe", List.of("WorldGenerationQueueMixin"),
            "extlodProbe", List.of("ExtendedLodProbeMixin"),
            // Holds a number rather than on/off; any value other than "false" turns it on.
            "saveDelayMs", List.of("SaveDelayMixin"));

    /**
     * Adjustments that some Distant Horizons builds make themselves, each with a class that shows it; SeedGen leaves its own version out when that class exists.
     */
    static final Map<String, String> SUPERSEDED_BY = Map.of(
            "SqliteTuningMixin", "com.seibel.distanthorizons.api.enums.config.EDhApiDatabaseSyncMode");

    /** Adjustments left out on a dedicated server. */
    static final Set<String> NOT_ON_DEDICATED_SERVERS = Set.of(
            "WorldGenSpeedGateMixin", "StandInTerrainMixin");

    /**
     * Read once, when the class loads. Only "true" in any letter case turns it on; "1" or "yes"
     * leave it off, unlike the developer switches.
     */
    public static final boolean INERT =
            "true".equalsIgnoreCase(System.getProperty("seedrenderer.inert", "false"));

    /** Null before onLoad, and when Distant Horizons is missing or SeedGen is inert. */
    private DhMixinCompatibility compatibility;
    /** Whether this side is a dedicated server, fixed for the run. */
    private boolean dedicatedServer;
    /** The adjustments already reported to the log, so each one is reported only once. */
    private final Set<String> reported = new HashSet<>();

    /**
     * When this returns early, compatibility stays null and shouldApplyMixin then rejects every
     * adjustment.
     */
    @Override
    public void onLoad(String mixinPackage) {
        // Inert, or without Distant Horizons, every adjustment is left out.
        if (!Services.distantHorizonsPresent() || INERT)
            return;
        // REQUIRES is handed over here, so changes to the pairing table take effect only through
        // this check.
        compatibility = new DhMixinCompatibility(DhMixinPlugin::readClass, mixinPackage, REQUIRES);
        // Worked out once per run; unwantedHere relies on it staying fixed.
        dedicatedServer = isDedicatedServer(MixinService.getService().getSideName());
        LOGGER.info("SeedGen: checking its Distant Horizons changes against DH {}", compatibility.distantHorizonsVersion());
    }

    /**
     * Gives the un-transformed code of a class.
     *
     * @throws Exception on a failed read attempt.
     */
    static ClassNode readClass(String className) throws Exception {
        IClassBytecodeProvider bytecode = MixinService.getService().getBytecodeProvider();
        try {
            // false asks Mixin for the class without running the transformers over it.
            return bytecode.getClassNode(className, false);
            // When the un-transformed code is refused, the transformed code is read instead.
        } catch (IllegalArgumentException untransformedRefused) {
            return bytecode.getClassNode(className, true);
        }
    }

    /** @return Whether the Mixin side name names a server. */
    static boolean isDedicatedServer(String sideName) {
        // Locale.ROOT keeps the upper-casing the same under any system locale. "SERVER" and
        // "DEDICATED_SERVER" match; "CLIENT" and a null name do not.
        return sideName != null && sideName.toUpperCase(Locale.ROOT).contains("SERVER");
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the refmap named in the mixin config itself.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Without the compatibility check nothing is applied.
        if (compatibility == null)
            return false;

        // Drops the package, so "a.b.GpuSideQuadMixin" becomes "GpuSideQuadMixin", the form the
        // tables above use. A name with no dot is kept whole, since lastIndexOf gives -1.
        String name = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        // Developer adjustments whose switch is off are left out.
        if (!switchedOn(name))
            return false;

        // The compatibility problem is only looked up when the adjustment is not already unwanted
        // here.
        String unwanted = unwantedHere(name), problem = unwanted != null ? null : compatibility.problem(mixinClassName);
        if (unwanted == null && problem == null) {
            // Records that this adjustment was applied.
            System.setProperty("seedrenderer.applied." + name, "true");
            return true;
        }

        // add returns false for a name already seen, so an adjustment asked about for several
        // targets is logged once. A local reason is logged at info and a DH build problem as a
        // warning.
        if (reported.add(name))
            if (unwanted != null)
                LOGGER.info("SeedGen: leaving out {}: {}", name, unwanted);
            else
                LOGGER.warn("SeedGen: leaving out {} for this Distant Horizons build: {}", name, problem);
        return false;
    }

    /**
     * @param mixinName The adjustment judged for, class name only.
     *
     * @return Why it is unwanted right here, or <code>null</code> when other judgements apply.
     */
    private String unwantedHere(String mixinName) {
        // A dedicated server keeps DH's own rule for these.
        if (dedicatedServer && NOT_ON_DEDICATED_SERVERS.contains(mixinName))
            return "a dedicated server keeps Distant Horizons' own rule";
        // DH does it itself, so SeedGen need not get involved.
        String supersededBy = SUPERSEDED_BY.get(mixinName);
        // The adjustment is only left out when the named class exists in this DH build; otherwise
        // SeedGen applies its own.
        if (supersededBy != null && compatibility.hasClass(supersededBy))
            return "this Distant Horizons build does it itself";
        return null;
    }

    /**
     * @param mixinName The adjustment asked about, just its class name.
     *
     * @return Whether its switch is set, or it holds no switch of its own.
     */
    static boolean switchedOn(String mixinName) {
        // Tracks whether any switch lists the name at all, which separates a switch that is off
        // from no switch.
        boolean switched = false;
        // Any set switch that lists the adjustment turns it on.
        for (var entry : SWITCHES.entrySet()) {
            // One name can sit under several switches: LodQuadBuilderAccessor is listed under
            // renderProbe, gpuRender and gpuTrial, and any one of them being set is enough.
            if (!entry.getValue().contains(mixinName))
                continue;
            switched = true;
            // For example, -Dseedrenderer.gpuRender=true is read here as the value of the
            // "gpuRender" switch.
            String value = System.getProperty("seedrenderer." + entry.getKey());
            // The value is trimmed and compared without case. Only an absent property or "false"
            // counts as off, so "0", "no" or a millisecond count all turn the switch on.
            if (value != null && !"false".equalsIgnoreCase(value.trim()))
                return true;
        }
        // Adjustments under no switch are always on.
        return !switched;
    }

    /**
     * Nothing here depends on other configs' targets.
     */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
