package mobius.seedrenderer.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The wire format of the three seed-share messages.
 *
 * <p>Every message starts with {@link #FORMAT} and a kind byte. Each one is written to fit the decode cap of
 * the payload that carries it ({@code shared_world} 1024 bytes, the others 65536): lists are cut short and
 * strings shortened when they would not fit. A reader returns null for a message that is malformed or of
 * another format, since the network receivers that call it have no catch.
 */
public final class SeedShare {

    /** The format number; a message of any other is refused. */
    public static final int FORMAT = 8;

    /**
     * The kind byte follows FORMAT. A reader refuses any other kind, so one message cannot be read
     * as another.
     */
    private static final int KIND_CLIENT_MODS = 1;
    private static final int KIND_WORLD = 2;
    private static final int KIND_REFUSAL = 3;

    /** The decode caps of {@code fabric/SeedGenPayloads}. */
    private static final int WORLD_CAP = 1024;
    /**
     * Writer keeps each message within these caps, so they must stay equal to the payloads' decode
     * caps.
     */
    private static final int LIST_CAP = 65536;

    /** Longest encoded string: an id, a version, a pack name. */
    private static final int MAX_STRING = 512;
    /** Longest encoded note. */
    private static final int MAX_NOTE = 4096;
    /** Longest encoded identifier in a {@link World}, so two fit under 1024 bytes. */
    private static final int MAX_ID = 500;

    private SeedShare() {
    }

    /** One loaded mod. */
    public record Mod(String id, String version) {
    }

    /** Client to server: what the client has. {@code worldgen} is its worldgen fingerprint. */
    public record ClientMods(List<Mod> mods, String worldgen, List<String> packs) {
    }

    /** Server to client: the three things a dimension is rebuilt from. */
    public record World(ResourceKey<Level> dimension, long seed, Identifier worldType) {
    }

    /** Server to client: why nothing is shared, and what would change that. */
    public record Refusal(List<Mod> install, List<String> remove, List<String> packs, String note) {
    }

    public static byte[] write(final ClientMods mods) {
        final Writer out = new Writer(KIND_CLIENT_MODS, LIST_CAP);
        // Strings are not budgeted. Their maxBytes keeps them in bounds, and the lists are
        // budgeted around them.
        out.string(mods.worldgen(), MAX_STRING);
        // Reserves 4 bytes for the packs count that follows. Packs reserve 0 because nothing
        // follows them.
        out.budgetList(modEntries(mods.mods()), 4);
        out.budgetList(stringEntries(mods.packs()), 0);
        return out.bytes();
    }

    public static byte[] write(final World world) {
        final Writer out = new Writer(KIND_WORLD, WORLD_CAP);
        // A null dimension or type is written as an empty string instead of failing the write. The
        // header is 2 bytes, two ids are at most 500 each, and the seed is 8: 1010 bytes, under
        // the 1024 cap.
        out.string(world.dimension() == null ? "" : world.dimension().identifier().toString(), MAX_ID);
        out.longValue(world.seed());
        out.string(world.worldType() == null ? "" : world.worldType().toString(), MAX_ID);
        return out.bytes();
    }

    public static byte[] write(final Refusal refusal) {
        final Writer out = new Writer(KIND_REFUSAL, LIST_CAP);
        out.string(refusal.note(), MAX_NOTE);
        // Reserves 8 bytes for the two list counts after install, and 4 bytes after remove.
        out.budgetList(modEntries(refusal.install()), 8);
        out.budgetList(stringEntries(refusal.remove()), 4);
        out.budgetList(stringEntries(refusal.packs()), 0);
        return out.bytes();
    }

    /** The client's message, or null when it is malformed or of another format. */
    public static ClientMods readClientMods(final byte[] message) {
        // IOException covers running out of bytes. RuntimeException covers anything else thrown
        // while decoding.
        try {
            final DataInputStream in = open(message, KIND_CLIENT_MODS);
            if (in == null) {
                return null;
            }
            final String worldgen = in.readUTF();
            final List<Mod> mods = readMods(in);
            final List<String> packs = readStrings(in);
            // Trailing bytes make the whole message malformed.
            return in.available() == 0 ? new ClientMods(mods, worldgen, packs) : null;
        } catch (final IOException | RuntimeException malformed) {
            return null;
        }
    }

    /** The server's share, or null when it is malformed or of another format. */
    public static World readWorld(final byte[] message) {
        try {
            final DataInputStream in = open(message, KIND_WORLD);
            if (in == null) {
                return null;
            }
            // tryParse returns null instead of throwing, so a bad id is refused at the check
            // below.
            final Identifier dimension = Identifier.tryParse(in.readUTF());
            final long seed = in.readLong();
            final Identifier worldType = Identifier.tryParse(in.readUTF());
            if (dimension == null || worldType == null || in.available() != 0) {
                return null;
            }
            return new World(ResourceKey.create(Registries.DIMENSION, dimension), seed, worldType);
        } catch (final IOException | RuntimeException malformed) {
            return null;
        }
    }

    /** The server's refusal, or null when it is malformed or of another format. */
    public static Refusal readRefusal(final byte[] message) {
        try {
            final DataInputStream in = open(message, KIND_REFUSAL);
            if (in == null) {
                return null;
            }
            final String note = in.readUTF();
            final List<Mod> install = readMods(in);
            final List<String> remove = readStrings(in);
            final List<String> packs = readStrings(in);
            return in.available() == 0 ? new Refusal(install, remove, packs, note) : null;
        } catch (final IOException | RuntimeException malformed) {
            return null;
        }
    }

    /** A stream past the header, or null when the header is not this format and kind. */
    private static DataInputStream open(final byte[] message, final int kind) throws IOException {
        // Fewer than two bytes cannot hold the format and kind.
        if (message == null || message.length < 2) {
            return null;
        }
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        // The format is checked first. On a format mismatch, && skips reading the kind.
        return in.readUnsignedByte() == FORMAT && in.readUnsignedByte() == kind ? in : null;
    }

    private static List<Mod> readMods(final DataInputStream in) throws IOException {
        // At least 4 bytes per mod: the two 2-byte length prefixes of id and version.
        final int count = count(in, 4);
        final List<Mod> mods = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            mods.add(new Mod(in.readUTF(), in.readUTF()));
        }
        // The returned list is unmodifiable.
        return List.copyOf(mods);
    }

    private static List<String> readStrings(final DataInputStream in) throws IOException {
        // At least 2 bytes per string: its length prefix.
        final int count = count(in, 2);
        final List<String> strings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            strings.add(in.readUTF());
        }
        return List.copyOf(strings);
    }

    /** A list length, refused when the bytes left could not hold that many entries. */
    private static int count(final DataInputStream in, final int leastBytesEach) throws IOException {
        final int count = in.readInt();
        // Refuses an impossible count before anything is allocated. The long product cannot wrap,
        // so 2^30 * 4 stays positive. For example, a count of 1000000 at 4 bytes each with 200
        // bytes left throws.
        if (count < 0 || (long) count * leastBytesEach > in.available()) {
            throw new IOException("bad list length " + count);
        }
        return count;
    }

    private static List<byte[]> modEntries(final List<Mod> mods) {
        final List<byte[]> entries = new ArrayList<>();
        if (mods != null) {
            for (final Mod mod : mods) {
                if (mod != null) {
                    // Null mods are dropped. Id and version are each shortened to 512 bytes, so an
                    // entry is at most 1024 bytes.
                    entries.add(concat(utf(mod.id(), MAX_STRING), utf(mod.version(), MAX_STRING)));
                }
            }
        }
        return entries;
    }

    private static List<byte[]> stringEntries(final List<String> strings) {
        final List<byte[]> entries = new ArrayList<>();
        if (strings != null) {
            for (final String string : strings) {
                // A null string becomes an empty entry here, whereas null mods are dropped.
                entries.add(utf(string, MAX_STRING));
            }
        }
        return entries;
    }

    private static byte[] concat(final byte[] a, final byte[] b) {
        final byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** {@code value} as {@link DataOutputStream#writeUTF} writes it, shortened to at most {@code maxBytes}. */
    private static byte[] utf(final String value, final int maxBytes) {
        final String text = value == null ? "" : value;
        // Starts at 2 for writeUTF's length prefix.
        int length = 2;
        int end = 0;
        while (end < text.length()) {
            final char c = text.charAt(end);
            // Modified UTF-8 sizes: char 0 takes 2 bytes, 1 to 0x7F one, up to 0x7FF two, and the
            // rest three. For example, "aé" with maxBytes 4 gives 2 + 1 + 2 = 5 > 4, so only "a"
            // is kept.
            final int size = c >= 1 && c <= 0x7F ? 1 : c <= 0x7FF ? 2 : 3;
            if (length + size > maxBytes) {
                break;
            }
            length += size;
            end++;
        }
        // When a cut falls inside a surrogate pair, the lone high half is dropped, so the text
        // never ends in half a character.
        if (end > 0 && end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
            end--;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Callers pass at most 4096, well below writeUTF's limit of 65535 bytes.
            new DataOutputStream(bytes).writeUTF(text.substring(0, end));
        } catch (final IOException cannot) {
            throw new UncheckedIOException(cannot);
        }
        return bytes.toByteArray();
    }

    /** Writes one message, keeping it within {@code cap} bytes. */
    private static final class Writer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(this.bytes);
        private final int cap;

        Writer(final int kind, final int cap) {
            this.cap = cap;
            // Every message starts with these two header bytes.
            raw(new byte[] {(byte) FORMAT, (byte) kind});
        }

        void string(final String value, final int maxBytes) {
            raw(utf(value, maxBytes));
        }

        void longValue(final long value) {
            try {
                this.out.writeLong(value);
            } catch (final IOException cannot) {
                throw new UncheckedIOException(cannot);
            }
        }

        /** A count and as many entries as fit, leaving {@code reserved} bytes for what follows. */
        void budgetList(final List<byte[]> entries, final int reserved) {
            // Room left after the 4-byte count and the reserve. For example, a cap of 65536 with
            // 516 bytes written and 4 reserved leaves 65012.
            int room = this.cap - this.bytes.size() - 4 - reserved;
            final List<byte[]> kept = new ArrayList<>();
            for (final byte[] entry : entries) {
                // Stops at the first entry that does not fit, keeping order rather than skipping
                // ahead to smaller entries.
                if (entry.length > room) {
                    break;
                }
                kept.add(entry);
                room -= entry.length;
            }
            try {
                // The count written is the kept count, so a reader sees a shorter but well-formed
                // list.
                this.out.writeInt(kept.size());
            } catch (final IOException cannot) {
                throw new UncheckedIOException(cannot);
            }
            kept.forEach(this::raw);
        }

        /**
         * Writes past out to the underlying stream. This stays in order only because
         * DataOutputStream writes through without a buffer, which also keeps bytes.size() exact
         * for budgetList.
         */
        void raw(final byte[] data) {
            this.bytes.write(data, 0, data.length);
        }

        byte[] bytes() {
            return this.bytes.toByteArray();
        }
    }
}
