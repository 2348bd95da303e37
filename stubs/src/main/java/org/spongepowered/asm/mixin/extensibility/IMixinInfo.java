// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.extensibility.IMixinInfo: only what Seed Renderer calls.
package org.spongepowered.asm.mixin.extensibility;

/** What a plugin is told about a mixin being applied. */
public interface IMixinInfo {
    String getClassName();
}
