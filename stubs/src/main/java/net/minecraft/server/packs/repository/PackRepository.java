// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository: only what Seed Renderer calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.List;

/** The selected packs, vanilla first. */
public class PackRepository {
    /**
     * Always starts with vanilla alone; the game fills the selection from the world's data pack
     * settings.
     */
    private final List<Pack> selected = new ArrayList<>(List.of(new Pack("vanilla")));

    public List<Pack> getSelectedPacks() {
        return selected;
    }
}
