// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable: only what Seed Renderer calls.
package org.spongepowered.asm.mixin.injection.callback;

/** {@link CallbackInfo} for a target with a return value; setting the value cancels. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return this.returnValue;
    }
}
