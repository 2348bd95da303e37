// Stand-in for Minecraft's net.minecraft.util.context.ContextKey: only what Seed Renderer calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A typed key into a {@link ContextMap}; distinct keys are distinct objects. */
public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) { this.name = name; }

    public Identifier name() { return name; }

    @Override
    public String toString() { return "<" + name + ">"; }
}
