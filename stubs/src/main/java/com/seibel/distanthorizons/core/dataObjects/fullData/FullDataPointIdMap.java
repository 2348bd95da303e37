// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.dataObjects.fullData;

import com.seibel.distanthorizons.common.wrappers.WrapperFactory;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Dense, stable ids for (biome, block) pairs: the first pair added is 0. */
public class FullDataPointIdMap {
    public record Entry(IBiomeWrapper biome, IBlockStateWrapper blockState) {}

    public final long pos;
    private final List<Entry> entries = new ArrayList<>();
    private final HashMap<Entry, Integer> ids = new HashMap<>();

    public FullDataPointIdMap(long pos) {
        this.pos = pos;
    }

    public synchronized int addIfNotPresentAndGetId(IBiomeWrapper biome, IBlockStateWrapper blockState) {
        Entry entry = new Entry(biome, blockState);
        Integer id = ids.get(entry);
        if (id == null) {
            id = entries.size();
            entries.add(entry);
            ids.put(entry, id);
        }
        return id;
    }

    public synchronized Entry getEntry(int id) {
        return entries.get(id);
    }

    public IBlockStateWrapper getBlockStateWrapper(int id) {
        return getEntry(id).blockState();
    }

    public IBiomeWrapper getBiomeWrapper(int id) {
        return getEntry(id).biome();
    }

    public synchronized int size() {
        return entries.size();
    }

    /** Adds the other map's entries; the result maps each of its ids to the id here. */
    public int[] mergeAndReturnRemappedEntityIds(FullDataPointIdMap other) {
        List<Entry> theirs;
        synchronized (other) {
            theirs = new ArrayList<>(other.entries);
        }
        int[] remapped = new int[theirs.size()];
        for (int i = 0; i < remapped.length; i++) {
            remapped[i] = addIfNotPresentAndGetId(theirs.get(i).biome(), theirs.get(i).blockState());
        }
        return remapped;
    }

    public synchronized void serialize(DataOutputStream out) throws IOException {
        out.writeInt(entries.size());
        for (Entry entry : entries) {
            out.writeUTF(entry.biome() == null ? "" : entry.biome().getSerialString());
            out.writeUTF(entry.blockState().getSerialString());
        }
    }

    public static FullDataPointIdMap deserialize(DataInputStream in, long pos) throws IOException {
        FullDataPointIdMap map = new FullDataPointIdMap(pos);
        for (int i = in.readInt(); i > 0; i--) {
            String biome = in.readUTF();
            map.addIfNotPresentAndGetId(biome.isEmpty() ? null : WrapperFactory.INSTANCE.biomeFromSerial(biome),
                    WrapperFactory.INSTANCE.blockFromSerial(in.readUTF()));
        }
        return map;
    }
}
