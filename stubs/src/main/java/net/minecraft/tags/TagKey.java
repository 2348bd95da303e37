// Stand-in for Minecraft's net.minecraft.tags.TagKey: only what Seed Renderer calls.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A tag name in a registry, equal by registry and location. Members are filled by hand (BiomeTags, BlockTags). */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Identifier>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Declares a tag with its hand-written member paths (in {@code minecraft}). */
    static <T> TagKey<T> of(ResourceKey<? extends Registry<T>> registry, String name, String... paths) {
        TagKey<T> tag = create(registry, Identifier.withDefaultNamespace(name));
        Set<Identifier> set = new java.util.HashSet<>();
        for (String path : paths) set.add(Identifier.withDefaultNamespace(path));
        MEMBERS.put(tag, Set.copyOf(set));
        return tag;
    }

    /** Whether the element with this id is in the tag. */
    public boolean contains(Identifier id) {
        // Naming both classes runs their static fields, which fill MEMBERS; the game's TagKey
        // holds no members and has no such method.
        BiomeTags.load();
        BlockTags.load();
        Set<Identifier> set = MEMBERS.get(this);
        return set != null && set.contains(id);
    }

    @Override
    public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
