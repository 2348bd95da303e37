// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.injection.ModifyConstant: only what Seed Renderer calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ModifyConstant {
    String[] method() default {};

    Constant[] constant() default {};
}
