// Stand-in for Minecraft's net.minecraft.util.random.WeightedList: only what Seed Renderer calls.
package net.minecraft.util.random;

import java.util.List;

/** A list of weighted values. */
public final class WeightedList<E> {
    private final List<Weighted<E>> items;

    private WeightedList(List<Weighted<E>> items) { this.items = List.copyOf(items); }

    public static <E> WeightedList<E> of(List<Weighted<E>> items) { return new WeightedList<>(items); }

    public List<Weighted<E>> unwrap() { return items; }

    public boolean isEmpty() { return items.isEmpty(); }
}
