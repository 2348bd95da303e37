// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo: only what Seed Renderer calls.
package org.spongepowered.asm.mixin.injection.callback;

/** Handed to an {@code @Inject} handler; cancelling makes the target return early. */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void cancel() {
        // Mixin throws its own CancellationException here, not IllegalStateException.
        if (!this.cancellable) {
            throw new IllegalStateException("The injection into " + this.name + " is not cancellable");
        }
        this.cancelled = true;
    }
}
