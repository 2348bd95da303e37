// Stand-in for Minecraft's net.minecraft.nbt.Tag: only what Seed Renderer calls.
package net.minecraft.nbt;

/** An NBT container. Scalars and arrays are kept as plain Java values (Byte, ..., String, byte[], int[], long[]). */
public interface Tag {
    /** Reads a plain value as an int, if it is a number. */
    static java.util.Optional<Integer> asInt(Object value) {
        return value instanceof Number n ? java.util.Optional.of(n.intValue()) : java.util.Optional.empty();
    }
}
