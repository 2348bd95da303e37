// Stand-in for SpongePowered Mixin's org.spongepowered.asm.service.IMixinService: only what Seed Renderer calls.
package org.spongepowered.asm.service;

public interface IMixinService {
    /** "CLIENT", "SERVER" or "UNKNOWN". */
    String getSideName();

    IClassBytecodeProvider getBytecodeProvider();
}
