// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: only what Seed Renderer calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Real gzip, big-endian NBT: a named root compound, tag types 1-12, modified-UTF-8 strings. */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        int type = data.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag, was type " + type);
        data.readUTF();
        return (CompoundTag) read(data, 10, accounter, 0);
    }

    private static Object read(DataInput in, int type, NbtAccounter acc, int depth) throws IOException {
        // The game tracks this depth in the accounter and throws its own unchecked exception; here
        // an IOException is thrown once the depth passes 512.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        // The game charges each tag type its own size plus per-element costs; this charges a flat
        // 8 bytes per value, so a quota admits different data than in the game.
        acc.account(8);
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                byte[] a = new byte[length(in, acc, 1)];
                in.readFully(a);
                return a;
            }
            case 8: {
                String s = in.readUTF();
                acc.account(2L * s.length());
                return s;
            }
            case 9: {
                int elementType = in.readByte();
                int n = length(in, acc, 4);
                if (elementType == 0 && n > 0) throw new IOException("Missing type on ListTag");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(in, elementType, acc, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                for (int t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    tag.put(key, read(in, t, acc, depth + 1));
                }
                return tag;
            }
            case 11: {
                int[] a = new int[length(in, acc, 4)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case 12: {
                long[] a = new long[length(in, acc, 8)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return a;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput in, NbtAccounter acc, int width) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative length " + n);
        acc.account((long) n * width);
        return n;
    }
}
