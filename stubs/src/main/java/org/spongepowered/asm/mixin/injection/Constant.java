// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.injection.Constant: only what Seed Renderer calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Constant {
    int intValue() default 0;

    long longValue() default 0L;
}
