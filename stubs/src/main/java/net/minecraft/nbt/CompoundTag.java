// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only what Seed Renderer calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Named NBT values; both the Optional getters and the defaulting ones. */
public class CompoundTag implements Tag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> keySet() { return values.keySet(); }

    public int size() { return values.size(); }

    public boolean contains(String key) { return values.containsKey(key); }

    /**
     * The game returns a Tag here; this returns the stored plain value, such as an Integer or a
     * String, or null for a missing key.
     */
    public Object get(String key) { return values.get(key); }

    /** Stores a plain value (a boxed number, String, array) or a tag. */
    public void put(String key, Object value) { values.put(key, value); }

    public void putString(String key, String value) { values.put(key, value); }

    public void putInt(String key, int value) { values.put(key, value); }

    public Optional<Integer> getInt(String key) { return Tag.asInt(values.get(key)); }

    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }

    public Optional<CompoundTag> getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(String key) {
        return values.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    @Override
    public String toString() { return values.toString(); }
}
