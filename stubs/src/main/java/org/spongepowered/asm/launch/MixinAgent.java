// Stand-in for SpongePowered Mixin's launch: a Java agent that weaves the mods' mixins into their targets as they are defined.
package org.spongepowered.asm.launch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.service.MixinService;

/** Run with -javaagent: reads each fabric.mod.json's mixin configs, asks their plugins, then weaves. */
public final class MixinAgent {
    static final Logger LOG = LoggerFactory.getLogger("Mixin");
    /** The mixins the configs' plugins accepted, by simple name, in config order; empty without the agent. */
    public static final List<String> APPLIED = Collections.synchronizedList(new ArrayList<>());

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Map<String, List<String>> byTarget = new LinkedHashMap<>();
        Map<String, IMixinConfigPlugin> plugins = new LinkedHashMap<>();
        try {
            for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                JsonElement configs = json(mod).get("mixins");
                // An object entry's environment is ignored, so its config loads on every side,
                // whereas Fabric Loader skips a config meant for the other environment.
                if (configs != null)
                    for (JsonElement config : configs.getAsJsonArray())
                        readConfig(loader, config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString()
                                : config.getAsString(), byTarget, plugins);
            }
        } catch (Exception | LinkageError failure) {
            LOG.error("Mixin: could not read the mixin configs", failure);
        }
        instrumentation.addTransformer(new MixinWeaver(loader, byTarget, plugins));
    }

    private static void readConfig(ClassLoader loader, String name, Map<String, List<String>> byTarget,
            Map<String, IMixinConfigPlugin> plugins) throws Exception {
        URL url = loader.getResource(name);
        if (url == null) {
            LOG.error("Mixin: no config {}", name);
            return;
        }
        // Only package, mixins, the side list and plugin are read here. The refmap is not read, so
        // no names are remapped, unlike Mixin, which remaps names through the refmap.
        JsonObject config = json(url);
        String pkg = config.get("package").getAsString();
        List<String> mixins = strings(config, "mixins");
        mixins.addAll(strings(config, MixinService.getService().getSideName().contains("SERVER") ? "server" : "client"));
        IMixinConfigPlugin plugin = null;
        if (config.has("plugin")) {
            plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.onLoad(pkg);
        }
        Set<String> targets = new HashSet<>();
        List<String> applied = new ArrayList<>();
        for (String simple : mixins) {
            String mixin = pkg + "." + simple;
            for (String target : targetsOf(loader, mixin)) {
                if (plugin != null && !plugin.shouldApplyMixin(target, mixin))
                    continue;
                byTarget.computeIfAbsent(target.replace('.', '/'), t -> new ArrayList<>()).add(mixin);
                if (plugin != null)
                    plugins.put(mixin, plugin);
                targets.add(target);
                applied.add(simple);
            }
        }
        if (plugin != null)
            plugin.acceptTargets(targets, Set.of());
        APPLIED.addAll(applied);
        LOG.info("Mixin: {} will apply {} of {} mixins: {}", name, applied.size(), mixins.size(), applied);
    }

    /** The target classes named by the mixin's @Mixin, read from its bytes without loading it. */
    static List<String> targetsOf(ClassLoader loader, String mixin) throws Exception {
        List<String> targets = new ArrayList<>();
        ClassNode node = MixinWeaver.read(loader, mixin.replace('.', '/'), ClassReader.SKIP_CODE);
        for (AnnotationNode annotation : MixinWeaver.annotations(node.visibleAnnotations, node.invisibleAnnotations)) {
            if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(annotation.desc))
                continue;
            for (Object type : MixinWeaver.list(annotation, "value"))
                targets.add(((Type) type).getClassName());
            for (Object target : MixinWeaver.list(annotation, "targets"))
                targets.add(((String) target).replace('/', '.'));
        }
        return targets;
    }

    private static JsonObject json(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static List<String> strings(JsonObject config, String key) {
        List<String> strings = new ArrayList<>();
        if (config.has(key))
            config.getAsJsonArray(key).forEach(element -> strings.add(element.getAsString()));
        return strings;
    }
}
