// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin: only what Seed Renderer calls.
package org.spongepowered.asm.mixin.extensibility;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

public interface IMixinConfigPlugin {
    void onLoad(String mixinPackage);

    String getRefMapperConfig();

    boolean shouldApplyMixin(String targetClassName, String mixinClassName);

    void acceptTargets(Set<String> myTargets, Set<String> otherTargets);

    List<String> getMixins();

    void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo);

    void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo);
}
