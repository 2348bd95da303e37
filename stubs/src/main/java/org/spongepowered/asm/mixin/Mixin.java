// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.Mixin: only what Seed Renderer calls.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Mixin {
    Class<?>[] value() default {};

    String[] targets() default {};

    /**
     * Mixin's priority attribute is absent here.
     */
    boolean remap() default true;
}
