// Stand-in for Minecraft's net.minecraft.nbt.ListTag: only what Seed Renderer calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** An ordered NBT list; elements are plain values or tags. */
public class ListTag implements Tag {
    final List<Object> values = new ArrayList<>();

    public int size() { return values.size(); }

    public boolean isEmpty() { return values.isEmpty(); }

    /**
     * Out-of-range indexes give null here, where the game's get throws; the typed getters below
     * rely on that null to return empty.
     */
    public Object get(int index) { return index >= 0 && index < values.size() ? values.get(index) : null; }

    public boolean add(Object value) { return values.add(value); }

    public Optional<Integer> getInt(int index) { return Tag.asInt(get(index)); }

    public int getIntOr(int index, int fallback) { return getInt(index).orElse(fallback); }

    public Optional<String> getString(int index) {
        return get(index) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) { return getCompound(index).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(int index) {
        return get(index) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    @Override
    public String toString() { return values.toString(); }
}
