// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: only what Seed Renderer calls.
package net.minecraft.nbt;

/** Limits how many bytes a read may take. */
public final class NbtAccounter {
    private final long quota;
    private long used;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    void account(long bytes) {
        used += bytes;
        if (used > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }

    /** A too-big or malformed read. */
    public static final class NbtException extends RuntimeException {
        NbtException(String message) { super(message); }
    }
}
