// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.Unique: only what Seed Renderer calls.
package org.spongepowered.asm.mixin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Unique {
}
